package com.jetbrains.ml.model

import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.computation.MLTreeNodeFeatures

/**
 * An ML model that predicts [P].
 */
interface MLModel<out P> {
  /**
   * The features the model uses, per unit; features of a unit left out are all used.
   */
  val knownFeatures: Map<MLUnit<*>, FeatureFilter>

  /**
   * Predicts from the features of the nodes from the top node down to the predicted one.
   */
  fun predict(features: List<MLTreeNodeFeatures>): P
}
