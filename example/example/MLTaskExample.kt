/*
 * Scores completion candidates for a typed query with a hand-written linear model that runs
 * through the ML API. Query and candidate form two levels of a session tree. A unit provider
 * derives the common prefix from both, and two feature providers turn the instances into int
 * features that ScoringModel combines. main activates the task and precomputes the features of one
 * candidate at a computation moment. It then runs a session over four candidates and waits on a
 * latch until both analysis callbacks have run before deactivating.
 */
package example

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureDeclaration
import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLTaskBuilder
import com.jetbrains.ml.MLTaskConfigurator
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitProvider
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.platform.SystemLogger
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.computingFeaturesBlocking
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.CountDownLatch
import kotlin.math.abs

// Completion: for a typed query, score the candidate words that could complete it.
val query = MLUnit<String>("query")
val candidate = MLUnit<String>("candidate")
/**
 * It is on neither level of the task; CommonPrefixProvider derives it from query and candidate.
 */
val commonPrefix = MLUnit<Int>("commonPrefix")

val queryLength = FeatureDeclaration.int("queryLength")
val candidateLength = FeatureDeclaration.int("candidateLength")
val prefixLength = FeatureDeclaration.int("prefixLength")

/** Derives how many first letters a candidate shares with the query. */
object CommonPrefixProvider : MLUnitProvider<Int>(commonPrefix, setOf(query, candidate)) {
  // For query 'pri' and candidate 'price' the shared prefix is 'pri', so the instance is 3; for
  // 'map' it is 0.
  override fun provideInstance(units: MLUnitsMap): Int = units[query].commonPrefixWith(units[candidate]).length
}

object QueryFeatures : FeatureProvider(query) {
  override val requiredUnits = setOf<MLUnit<*>>(query)
  override val featureDeclarations = listOf(queryLength)
  /**
   * usefulFeatures is ignored, so the one declared feature is always returned.
   */
  override suspend fun computeFeatures(units: MLUnitsMap, usefulFeatures: FeatureFilter) = listOf(queryLength with units[query].length)
}

object CandidateFeatures : FeatureProvider(candidate) {
  /**
   * Needs the derived commonPrefix as well, so these features can only be computed where both
   * query and candidate instances exist.
   */
  override val requiredUnits = setOf(candidate, commonPrefix)
  override val featureDeclarations = listOf(candidateLength, prefixLength)
  override suspend fun computeFeatures(units: MLUnitsMap, usefulFeatures: FeatureFilter): List<Feature> {
    // Shows in the output when, and for which candidate, features are actually computed.
    println("  computing features of '${units[candidate]}'")
    return listOf(candidateLength with units[candidate].length, prefixLength with units[commonPrefix])
  }
}

/** Scores a candidate higher the more of the query it starts with and the closer its length is to the query's. */
object ScoringModel : MLModel<Double> {
  /**
   * An empty map means every feature of every unit is used.
   */
  override val knownFeatures = emptyMap<MLUnit<*>, FeatureFilter>()
  override fun predict(features: List<MLTreeNodeFeatures>): Double {
    // Merges the features of all nodes from the root down into one map by declaration. The Int
    // cast holds because all three declarations are int features.
    val values = features.flatMap { it.featuresPerUnit.values }.flatMap { it.values.flatten() }.associate { it.declaration to it.value as Int }
    // For query 'pri': 'print' scores 2*3 - 0.5*2 = 5.0, 'private' 6 - 2 = 4.0, 'price' 5.0, and
    // 'map' 0.0. getValue throws if any of the three features is missing.
    return 2.0 * values.getValue(prefixLength) - 0.5 * abs(values.getValue(candidateLength) - values.getValue(queryLength))
  }
}

object ScoringModelProvider : MLModelProvider<ScoringModel, Double> {
  override fun prepare() = println("Preparing the model")
  /**
   * Every session gets the same stateless model object.
   */
  override fun provideModel(session: MLSession<ScoringModel, Double>, rootUnits: MLUnitsMap, rootContext: Any?) = ScoringModel
}

/**
 * Counts down once on session analysis and once on tree analysis, so await returns after both have
 * run for the single session in main.
 */
val analysed = CountDownLatch(2)

/** Prints each finished session and its analysis. */
val printingLogger = MLSessionLoggerProvider<Double> { schema ->
  println("Task schema: $schema")
  MLTaskListenerTyped { info ->
    object : MLSessionListenerTyped<MLModel<Double>, Double> {
      // The casts expect a Root whose children are Leaf nodes, the shape that the session in main
      // builds.
      override fun onSessionFinished(tree: MLTree.ATopNode<MLModel<Double>, Double>?) =
        println("Session ${info.sessionId} finished: ${(tree as MLTree.Root).children.map { it.units[candidate] to (it as MLTree.Leaf).prediction }}")

      // The count-down runs whether the analysis succeeded or failed, so main's await does not
      // block on an error.
      override fun onSessionAnalysisFinished(error: Throwable?, analysis: List<EventPair<*>>?) =
        println("Session analysis: ${analysis ?: error}").also { analysed.countDown() }

      override fun onTreeAnalysisFinished(error: Throwable?, tree: MLTree.ATopNode<MLModel<Double>, Double>?) =
        println("Tree analysis: ${tree?.analysis ?: error}").also { analysed.countDown() }
    }
  }
}

object PrintingLogger : SystemLogger {
  /**
   * Debug messages are dropped without evaluating the lambda.
   */
  override fun debug(message: () -> String) {}
  override fun warn(message: () -> String) = println("WARN: ${message()}")
  override fun error(throwable: Throwable) = throwable.printStackTrace()
}

fun main() {
  // Feature and unit providers are registered with the platform rather than with the task.
  val platform = MLApiPlatform(listOf(QueryFeatures, CandidateFeatures), listOf(CommonPrefixProvider)) { PrintingLogger }
  // Listed in the configurator below, so this task's sessions can use what it computes.
  val candidateTyped = object : FeaturesComputationMoment<String>(candidate, platform, setOf(query)) {}
  // Query is the first level and candidate the second, so build gives candidate the sight {query}
  // and query an empty sight.
  val task = MLTaskBuilder("completion", listOf(setOf(query), setOf(candidate)), printingLogger, ScoringModelProvider)
    .build(platform, MLTaskConfigurator(featuresComputationMoments = listOf(candidateTyped)))
  val executor = MLApiTaskExecutor.configure(Dispatchers.Default, Dispatchers.IO, false, CoroutineScope(SupervisorJob()))

  task.activate()
  println("Precomputing the features of 'print' when it is suggested:")
  // Uses the same query as the session below. This is the only candidate whose features are
  // computed ahead of time.
  candidateTyped.computeNowBlocking("print", query with "pri")

  println("Session:")
  val scores = task.mlSession(executor) {
    // The root holds only the query, and its features are computed before any candidate is added.
    val root = topNodeBuilder.buildRoot(query with "pri").computingFeaturesBlocking()
    listOf("print", "private", "price", "map").associateWith {
      // Each candidate becomes a child of the root. The block asks for candidate features that
      // were precomputed, which only 'print' has.
      root.predict(candidate with it).computingFeaturesBlocking { getSomeFeaturesPrecomputed(setOf(candidate)) }
    }
  }
  println("Scores: $scores")
  // Analysis callbacks can arrive after mlSession returns, so deactivating waits until both have
  // counted down.
  analysed.await()
  task.deactivate()
}
