package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap

/**
 * The features of one ML tree node: per unit of [levelUnits], the features of each provider.
 */
data class MLTreeNodeFeatures(
  val levelUnits: MLUnitsMap,
  val featuresPerUnit: Map<MLUnit<*>, Map<FeatureProvider, List<Feature>>>,
)
