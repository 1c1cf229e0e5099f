package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.FeatureGetter
import com.jetbrains.ml.computation.MLTreeNodeFeatures

/**
 * Ends building a node: the caller chooses how its features are got.
 */
interface FeaturesComputationConfigurator<T> {
  /**
   * computeFeatures runs with a FeatureGetter as receiver and may suspend.
   */
  suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures): T
}
