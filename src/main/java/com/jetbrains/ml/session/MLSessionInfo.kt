package com.jetbrains.ml.session

import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor

/**
 * What an ML session's builders, analysers and listeners know of it.
 */
class MLSessionInfo<M : MLModel<P>, P> internal constructor(
  val mlTask: MLTask<*, *>,
  val sessionId: Long,
  val platform: MLApiPlatform,
  val taskExecutor: MLApiTaskExecutor,
  val mlModelProvider: MLModelProvider<M, P>,
  val ignoredFeatures: Map<MLUnit<*>, FeatureFilter>,
  internal val computationMomentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
)
