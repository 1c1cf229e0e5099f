package com.jetbrains.ml

/**
 * Computes the declared features of [unit]'s instances.
 */
abstract class FeatureProvider(val unit: MLUnit<*>) : MLUnitRequester {
  abstract val featureDeclarations: List<FeatureDeclaration<*>>

  /**
   * The default is the strictest policy: no redundant features are tolerated and no nulls are put
   * in.
   */
  open val featureComputationPolicy: FeatureComputationPolicy = FeatureComputationPolicy(false, false)

  /**
   * Computes the features that [usefulFeatures] accepts, from the required units' instances in [units].
   */
  abstract suspend fun computeFeatures(units: MLUnitsMap, usefulFeatures: FeatureFilter): List<Feature>

  /**
   * With no declarations, this is always false.
   */
  fun couldBeUseful(filter: FeatureFilter): Boolean = featureDeclarations.any { filter.accept(it) }
}
