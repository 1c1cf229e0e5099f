package com.jetbrains.ml

import com.jetbrains.ml.logs.MLSessionLoggerProvider
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform

/**
 * Describes an ML task: its [levels] of ML units, the model, and the logger of its sessions.
 */
class MLTaskBuilder<M : MLModel<P>, P : Any>(
  private val id: String,
  private val levels: List<Set<MLUnit<*>>>,
  private val mlLoggerProvider: MLSessionLoggerProvider<P>,
  private val mlModelProvider: MLModelProvider<M, P>,
) {
  /**
   * Creates the task for [platform] and registers the logger's listener of its sessions there.
   */
  fun build(platform: MLApiPlatform, configurator: MLTaskConfigurator<M, P> = MLTaskConfigurator()): MLTask<M, P> {
    // Each unit sees the units of all earlier levels. For [{query}, {candidate}], query sees
    // nothing and candidate sees {query}. A unit listed twice keeps the later level's sight.
    val deducedSights = levels.withIndex()
      .flatMap { (i, level) -> level.map { it to levels.take(i).flatten().toSet() } }
      .toMap()
    // Declared sights override deduced ones, because the right-hand map of + wins.
    val task = MLTask(
      id, levels, mlLoggerProvider, mlModelProvider,
      configurator.ignoredFeatures,
      configurator.featuresComputationMoments,
      configurator.taskAnalysers,
      configurator.treeAnalysers,
      platform,
      deducedSights + configurator.unitsSights,
      configurator.maxAnalysisDuration,
      configurator.runtimeSessionAnalysers,
      configurator.runtimeTreeAnalysers,
    )
    platform.addTaskListener(id, mlLoggerProvider.createTaskListener(task.buildFeaturesDeclaration()))
    return task
  }
}
