package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.FeatureGetter
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import kotlinx.coroutines.runBlocking

/**
 * Start this builder with a feature computation using [FeatureGetter.computeAllFeaturesNow].
 * See also [computingFeatures].
 */
public fun <M> FeaturesComputationConfigurator<M>.computingFeaturesBlocking(
  computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures = { computeAllFeaturesNow() }
): M = runBlocking {
  // runBlocking blocks the calling thread until the suspending computation finishes. By default,
  // all features are computed immediately.
  computingFeatures(computeFeatures)
}

/**
 * Start this builder with a feature computation using [FeatureGetter.computeAllFeaturesNow].
 */
public suspend fun <M> FeaturesComputationConfigurator<M>.computingFeatures(): M =
  computingFeatures { computeAllFeaturesNow() }
