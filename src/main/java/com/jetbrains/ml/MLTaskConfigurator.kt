package com.jetbrains.ml

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import kotlin.time.Duration

/**
 * The optional parts of an [MLTask], passed to [MLTaskBuilder.build].
 * @param unitsSights declared sights; a unit left out sees every unit of the levels above its own.
 */
class MLTaskConfigurator<M : MLModel<P>, P : Any>(
  val featuresComputationMoments: Collection<FeaturesComputationMoment<*>> = emptyList(),
  val ignoredFeatures: Map<MLUnit<*>, FeatureFilter> = emptyMap(),
  val taskAnalysers: Collection<MLTaskAnalyserTyped<M, P>> = emptyList(),
  val treeAnalysers: Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>> = emptyMap(),
  val unitsSights: Map<MLUnit<*>, Set<MLUnit<*>>> = emptyMap(),
  val maxAnalysisDuration: Duration = Duration.INFINITE,
  val runtimeSessionAnalysers: Collection<EventFieldsDeclarator> = emptyList(),
  val runtimeTreeAnalysers: Map<MLUnit<*>, Collection<EventFieldsDeclarator>> = emptyMap(),
)
