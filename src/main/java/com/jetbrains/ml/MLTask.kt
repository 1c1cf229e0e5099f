package com.jetbrains.ml

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.session.BackgroundFeatureComputationManager
import com.jetbrains.ml.session.MLSession
import kotlin.time.Duration

/**
 * Describes configuration of the ML task performed for a specific platform [MLApiPlatform].
 * This class contains all the necessary components.
 * @param M the type which implements ML inference.
 * @param ignoredFeatures filters of features that should not be computed, per unit.
 * @param suspendableTaskAnalysers analysers of the whole task.
 * @param suspendableTreeAnalysers analysers of separate trees, per unit.
 * @param unitsSights units that can be analysed by corresponding [MLTreeAnalyserTyped] to produce a feature model.
 */
class MLTask<M : MLModel<P>, P : Any> internal constructor(
  val id: String,
  val levels: List<Set<MLUnit<*>>>,
  val mlLoggerProvider: MLSessionLoggerProvider<P>,
  val mlModelProvider: MLModelProvider<M, P>,
  internal val ignoredFeatures: Map<MLUnit<*>, FeatureFilter>,
  featuresComputationMoments: Collection<FeaturesComputationMoment<*>>,
  internal val suspendableTaskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  internal val suspendableTreeAnalysers: Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>>,
  internal val platform: MLApiPlatform,
  val unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>>,
  internal val maxAnalysisDuration: Duration,
  internal val runtimeSessionAnalysers: Collection<EventFieldsDeclarator>,
  internal val runtimeTreeAnalysers: Map<MLUnit<*>, Collection<EventFieldsDeclarator>>
) {
  /**
   * Manages background feature computation for this task.
   */
  private val computationManager = BackgroundFeatureComputationManager<M, P>(featuresComputationMoments, platform, id)

  /**
   * Is ML task available.
   */
  val isActive: Boolean get() = computationManager.isReady()

  /**
   * Creates session allowing to obtain computed features.
   */
  fun startMLSession(
    taskExecutor: MLApiTaskExecutor,
    customSessionId: Long? = null,
  ): MLSession<M, P> {
    // Subscriptions are taken from the shared computation manager at session start, so each
    // session sees the computation moments registered for this task.
    val computationMomentsSubscriptions = computationManager.getComputationsSubscriptions()
    return MLSession(this, customSessionId, computationMomentsSubscriptions, platform, taskExecutor)
  }

  /**
   * Creates session allowing to obtain computed features, process the [mlSessionUsage] in it and finish then.
   */
  fun <T> mlSession(
    taskExecutor: MLApiTaskExecutor,
    customSessionId: Long? = null,
    mlSessionUsage: MLSession<M, P>.() -> T
  ): T {
    val session = startMLSession(taskExecutor, customSessionId)
    // finish() runs only when the block returns normally; if mlSessionUsage throws, the session is
    // left unfinished.
    return session.mlSessionUsage().also { session.finish() }
  }

  /**
   * Creates session allowing to obtain computed features, process the [mlSessionUsage] in it and finish then.
   */
  suspend fun <T> mlSessionSuspend(
    taskExecutor: MLApiTaskExecutor,
    customSessionId: Long? = null,
    mlSessionUsage: suspend MLSession<M, P>.() -> T
  ): T {
    val session = startMLSession(taskExecutor, customSessionId)
    // Same as mlSession: an exception from the suspend block skips finish().
    return session.mlSessionUsage().also { session.finish() }
  }

  // flag determining whether we already invoked mlModelProvider prepare method so that activate does not call it each time.
  private var mlModelProviderPrepared = false

  /**
   * Should be called before session is actually created, and [deactivate] should be called once session is not needed anymore.
   * Useful for cases when it's necessary to decide about session usage before session itself is actually created.
   */
  fun activate() {
    // The flag is set before prepare() runs, so a prepare() that throws is not retried by later
    // activate() calls.
    if (!mlModelProviderPrepared) {
      mlModelProviderPrepared = true
      mlModelProvider.prepare()
    }
    // Unlike prepare(), the computation manager is activated on every call, not only the first.
    computationManager.activate(this)
  }

  /**
   * Ensure that ML computations started as expected by [activate].
   */
  fun ensureActive() {
    computationManager.ensureActive(this)
  }

  /**
   * Should be called when session is not needed anymore.
   */
  fun deactivate() {
    computationManager.deactivate()
  }

  /**
   * All the features used in the schema.
   */
  internal fun buildFeaturesDeclaration(): List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>> {
    // One map per level, in the same order as levels, so index i of the result describes
    // levels[i].
    return levels.map { buildLevelUnitsSchema(it) }
  }

  private fun buildLevelUnitsSchema(levelUnits: Set<MLUnit<*>>): Map<MLUnit<*>, List<FeatureDeclaration<*>>> {
    val featureProviders = MLApiPlatform.getFeatureProvidersOfLevelUnits(platform, levelUnits)
    // getValue throws if the platform returned no feature providers for a unit in this level.
    return levelUnits.associateWith { levelUnit ->
      featureProviders.getValue(levelUnit)
        .flatMap {
          // Obsolete providers contribute only their partial declaration instead of the full
          // featureDeclarations list.
          when (it) {
            is ObsoleteFeatureProvider -> it.partialFeaturesDeclaration
            else -> it.featureDeclarations
          }
        }
    }
  }

}
