/*
 * Shared fixtures for the ML API tests: three string units, a length feature, a coroutine
 * executor, and small implementations of the provider, model, logger and platform types. A test
 * builds a TestPlatform from feature providers and makes a task with taskBuilder over
 * SumModelProvider and RecordingLoggerProvider, then runs sessions. SumModel turns the computed
 * features into a sum. RecordingLoggerProvider exposes what the session listener sees as futures
 * to await.
 */
package com.jetbrains.ml

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.platform.SystemLogger
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.tree.MLTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

val query = MLUnit<String>("query")
val candidate = MLUnit<String>("candidate")
val word = MLUnit<String>("word")
val length = FeatureDeclaration.int("length")

/**
 * High-priority work runs on Dispatchers.Default and low on Dispatchers.IO; with the false flag
 * HIGH tasks are dispatched rather than run in the caller's thread, as MLApiTaskExecutorTest
 * shows. SupervisorJob keeps one failed child from cancelling the others.
 */
fun executor(): MLApiTaskExecutor =
  MLApiTaskExecutor.configure(Dispatchers.Default, Dispatchers.IO, false, CoroutineScope(SupervisorJob()))

/** A provider of [declarations] of [unit], computed by [compute] from the required units. */
fun provider(
  unit: MLUnit<*>,
  vararg declarations: FeatureDeclaration<*>,
  required: Set<MLUnit<*>> = setOf(unit),
  policy: FeatureComputationPolicy = FeatureComputationPolicy(false, false),
  compute: (MLUnitsMap, FeatureFilter) -> List<Feature>,
) = object : FeatureProvider(unit) {
  override val requiredUnits = required
  override val featureDeclarations = declarations.toList()
  override val featureComputationPolicy = policy
  // Returns whatever compute gives, even features outside the declarations or the filter, which
  // lets tests exercise the checks on provider output.
  override suspend fun computeFeatures(units: MLUnitsMap, usefulFeatures: FeatureFilter) = compute(units, usefulFeatures)
}

/** The length of the unit's instance. */
fun lengthProvider(unit: MLUnit<String>) = provider(unit, length) { units, _ -> listOf(length with units[unit].length) }

class RecordingLogger : SystemLogger {
  val messages = CopyOnWriteArrayList<String>()
  override fun debug(message: () -> String) { messages += message() }
  override fun warn(message: () -> String) { messages += message() }
  override fun error(throwable: Throwable) {}
}

class TestPlatform(featureProviders: List<FeatureProvider>, unitProviders: List<MLUnitProvider<*>> = emptyList()) :
  MLApiPlatform(featureProviders, unitProviders, { logger }) {
  companion object {
    /**
     * Every TestPlatform writes to this one logger, so messages pile up across platforms and
     * tests; tests search them with any rather than by position.
     */
    val logger = RecordingLogger()
  }
}

/** Predicts the sum of all int features of the path. */
class SumModel(override val knownFeatures: Map<MLUnit<*>, FeatureFilter> = emptyMap()) : MLModel<Int> {
  /**
   * Sums every feature value of every unit on every node of the path, each cast to Int; for query
   * "q" and candidate "cc" the lengths give 1 + 2 = 3.
   */
  override fun predict(features: List<MLTreeNodeFeatures>): Int =
    features.flatMap { node -> node.featuresPerUnit.values.flatMap { it.values.flatten() } }.sumOf { it.value as Int }
}

class SumModelProvider(private val model: SumModel = SumModel()) : MLModelProvider<SumModel, Int> {
  var prepared = 0
  /**
   * Counts prepare calls, so a test can see that a second activation does not prepare again.
   */
  override fun prepare() { prepared++ }
  /**
   * Every session gets the same model instance, whatever its root units.
   */
  override fun provideModel(session: MLSession<SumModel, Int>, rootUnits: MLUnitsMap, rootContext: Any?) = model
}

/** Records the schema it gets and completes [analysedTree] and [analysis] when a session's analysis ends. */
class RecordingLoggerProvider : MLSessionLoggerProvider<Int> {
  /**
   * Set when the task asks for its listener, holding the declared features per level.
   */
  var schema: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>? = null
  val rootBuilt = CompletableFuture<MLTree.ATopNode<MLModel<Int>, Int>>()
  val finishedTree = CompletableFuture<MLTree.ATopNode<MLModel<Int>, Int>?>()
  val analysedTree = CompletableFuture<Pair<Throwable?, MLTree.ATopNode<MLModel<Int>, Int>?>>()
  val analysis = CompletableFuture<Pair<Throwable?, List<*>?>>()

  override fun createTaskListener(featuresDeclaration: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>): MLTaskListenerTyped<MLModel<Int>, Int> {
    schema = featuresDeclaration
    val sessionListener = object : MLSessionListenerTyped<MLModel<Int>, Int> {
      override fun onRootBuilt(root: MLTree.ATopNode<MLModel<Int>, Int>) { rootBuilt.complete(root) }
      override fun onSessionFinished(tree: MLTree.ATopNode<MLModel<Int>, Int>?) { finishedTree.complete(tree) }
      override fun onSessionAnalysisFinished(error: Throwable?, analysis: List<EventPair<*>>?) { this@RecordingLoggerProvider.analysis.complete(error to analysis) }
      override fun onTreeAnalysisFinished(error: Throwable?, tree: MLTree.ATopNode<MLModel<Int>, Int>?) { analysedTree.complete(error to tree) }
    }
    // Every session shares one listener, and a CompletableFuture completes only once, so the
    // futures keep the first session's events and later ones are dropped; tests running more
    // sessions use a fresh provider.
    return MLTaskListenerTyped { sessionListener }
  }
}

/**
 * Waits at most 10 seconds and throws TimeoutException otherwise, so a listener that is never
 * called fails the test instead of hanging it.
 */
fun <T> CompletableFuture<T>.await(): T = get(10, TimeUnit.SECONDS)

/**
 * Names every task "task"; levels list the units of each tree level from the root down.
 */
fun taskBuilder(levels: List<Set<MLUnit<*>>>, logger: RecordingLoggerProvider = RecordingLoggerProvider(), model: SumModelProvider = SumModelProvider()) =
  MLTaskBuilder("task", levels, logger, model)
