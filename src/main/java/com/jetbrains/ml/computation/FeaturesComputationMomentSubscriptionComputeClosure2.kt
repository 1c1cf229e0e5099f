/*
 * Packages one feature computation as a suspending function of a coroutine scope, holding its
 * subscription, moment, unit extension and optional filter until it is invoked.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.unit.MLUnitsExtension
import kotlinx.coroutines.CoroutineScope

/**
 * All inputs are fixed at construction. The scope argument is not read, and a null featureFilter
 * is handed to computeFeatures unchanged.
 */
internal class FeaturesComputationMomentSubscriptionComputeClosure2(
  private val subscription: FeaturesComputationMoment<*>.Subscription,
  private val moment: FeaturesComputationMoment<*>,
  private val extendedUnitSight: MLUnitsExtension,
  private val featureFilter: FeatureFilter?
) : suspend (CoroutineScope) -> FeatureComputationResult {
  // Computes the features of the moment's target unit with the subscription's platform.
  override suspend operator fun invoke(scope: CoroutineScope): FeatureComputationResult =
    computeFeatures(subscription.platform, moment.targetUnit, extendedUnitSight, featureFilter)
}
