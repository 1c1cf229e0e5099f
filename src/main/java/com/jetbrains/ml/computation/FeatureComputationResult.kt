package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.unit.MLUnitsExtension

/**
 * The features that each provider computed, with the units extension they were computed from.
 */
class FeatureComputationResult(
  val featuresPerProvider: Map<FeatureProvider, List<Feature>>,
  private val unitsExtension: MLUnitsExtension,
) {
  /**
   * The features of the providers whose required units are still reached from [unitsSet] alone.
   */
  fun refinedFeaturesPerProvider(unitsSet: Set<MLUnit<*>>): Map<FeatureProvider, List<Feature>> {
    val refinedUnits = unitsExtension.refineExtension(unitsSet)
    // Stored features are reused only for providers whose required units are all still reached.
    // Others are dropped here, not recomputed. A provider with no required units is always kept.
    return featuresPerProvider.filterKeys { provider -> provider.requiredUnits.all { it in refinedUnits } }
  }
}
