/*
 * Gathers the features of every unit on one level of an ML task, either by computing them right
 * away or by reading them from moment subscriptions that cache precomputed results. Units computed
 * now go through computeFeaturesForUnit, which adds the unit's own instance to its sight. Cached
 * units go through takeFromCache, which calls getOrCompute on each unit's subscription.
 * getSomeFeaturesPrecomputed checks its arguments first, then resolves one subscription per unit,
 * computes every other level unit now and merges the two maps. All constructor maps are only read
 * here, and both paths share them.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.unit.MLUnitsExtension
import com.jetbrains.ml.unit.emptyUnitsMap
import com.jetbrains.ml.unit.plus
import kotlin.time.Duration.Companion.seconds

class FeatureGetter internal constructor(
  private val platform: MLApiPlatform,
  private val levelUnits: MLUnitsMap,
  private val unitsSights: Map<MLUnit<*>, MLUnitsMap>,
  private val featureFilters: Map<MLUnit<*>, FeatureFilter>,
  private val momentsSubscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
  private val taskExecutor: MLApiTaskExecutor,
) {
  /**
   * Computes the level units one after another, awaiting each in turn, and never touches the
   * subscriptions.
   */
  suspend fun computeAllFeaturesNow(): MLTreeNodeFeatures {
    val result = mutableMapOf<MLUnit<*>, Map<FeatureProvider, List<Feature>>>()

    for (unit in levelUnits.units) {
      result[unit] = computeFeaturesForUnit(unit).featuresPerProvider
    }

    return MLTreeNodeFeatures(
      levelUnits,
      result,
    )
  }

  /**
   * Units named in either argument are served from their subscription, and every other level unit
   * is computed now. A unit may be named only once across both arguments: a moment targeting unit
   * A together with A in the set fails validateUniqueUnits.
   */
  suspend fun getSomeFeaturesPrecomputed(
    unitsWithDistinctComputationMoments: Set<MLUnit<*>>,
    specificComputationMoments: Collection<FeaturesComputationMoment<*>> = emptyList(),
    computationMode: ComputationMode = ComputationMode.Background(5.seconds),
  ): MLTreeNodeFeatures {
    validateUsedByThisLevel(unitsWithDistinctComputationMoments)
    validateUsedByThisLevel(specificComputationMoments)
    // The lists are joined before the check, so a duplicate within one argument and a clash
    // between the two are both caught.
    validateUniqueUnits(specificComputationMoments.map { it.targetUnit } + unitsWithDistinctComputationMoments)

    val subscriptions = getSubscriptions(unitsWithDistinctComputationMoments) + getSubscriptions(specificComputationMoments)
    return getFromCacheComputingSomething(subscriptions, computationMode)
  }

  /**
   * Every level unit must have exactly one registered moment, or getSubscriptions throws before
   * any cache is read.
   */
  fun getAllFeaturesPrecomputed(
    computationMode: ComputationMode = ComputationMode.Background(5.seconds),
  ): MLTreeNodeFeatures {
    val subscriptions = getSubscriptions(levelUnits.units)
    val cachedFeatures = takeFromCache(subscriptions, computationMode)
    return MLTreeNodeFeatures(
      levelUnits,
      cachedFeatures,
    )
  }

  private suspend fun computeFeaturesForUnit(unit: MLUnit<*>): FeatureComputationResult {
    val unitInstance = levelUnits.getMLUnitInstance(unit)
    // A unit with no sight entry gets an empty map, so its extended sight holds only the unit's
    // own instance.
    val unitSight = unitsSights[unit] ?: emptyUnitsMap()
    val extendedUnitSight = MLUnitsExtension(platform, unitSight + unitInstance)
    return computeFeatures(
      platform,
      unit,
      extendedUnitSight,
      featureFilters[unit],
    )
  }

  private fun validateUsedByThisLevel(units: Set<MLUnit<*>>) {
    if (!levelUnits.units.containsAll(units)) {
      val notUsedUnits = units - levelUnits.units
      throw IllegalArgumentException(
        """
      Can't take $notUsedUnits from cache, because current level of the ML task does not use these units.
      Current level's units are: ${levelUnits.units} 
      """.trimIndent()
      )
    }
  }

  private fun validateUsedByThisLevel(moments: Collection<FeaturesComputationMoment<*>>) {
    val allowedUnits = levelUnits.units
    val nonRegisteredMoments = moments.filter { it.targetUnit !in allowedUnits }.toSet()

    // This uses the same condition as the filter above, so it holds exactly when
    // nonRegisteredMoments is non-empty.
    if (moments.map { it.targetUnit }.any { it !in allowedUnits }) {
      val nonRegisteredUnits = nonRegisteredMoments.map { it.targetUnit }
      throw IllegalArgumentException(
        """
      Can't use $nonRegisteredMoments moments, because current level of the ML task does not use the moments' target units (which are $nonRegisteredUnits)
      Current level's units are: $allowedUnits 
      """.trimIndent()
      )
    }
  }

  /**
   * Each moment is keyed by its target unit. associate keeps the last moment for a repeated unit,
   * so callers must check uniqueness first.
   */
  private fun getSubscriptions(moments: Collection<FeaturesComputationMoment<*>>): Map<MLUnit<*>, FeaturesComputationMoment<*>.Subscription> {
    val registeredMoments = momentsSubscriptions.map { it.moment }.toSet()
    val nonRegisteredMoments = moments.toSet() - registeredMoments

    if (nonRegisteredMoments.isNotEmpty()) {
      throw IllegalArgumentException(
        """
        Some moments were not registered during the ML task initialization.
        Non registered features computation moments: $nonRegisteredMoments

        !!! Solution: when using 'MLTaskBuilder.build...' make sure you pass all the moments this ML task
        can possibly use.

      """.trimIndent()
      )
    }

    return moments.associate { moment ->
      val unit = moment.targetUnit
      // The registration check above guarantees a match, so checkNotNull cannot fail here.
      unit to checkNotNull(momentsSubscriptions.firstOrNull { it.moment == moment })
    }
  }

  private fun getSubscriptions(units: Set<MLUnit<*>>): Map<MLUnit<*>, FeaturesComputationMoment<*>.Subscription> {
    // Groups the registered subscriptions by target unit and keeps only the requested units. A
    // unit with two moments yields a list of size 2, which is rejected below.
    val registeredSubscriptions = momentsSubscriptions.groupBy { it.moment.targetUnit }.filterKeys { it in units }

    val unitsWithAmbiguousMoments = registeredSubscriptions.filterValues { it.size > 1 }
    if (unitsWithAmbiguousMoments.isNotEmpty()) {
      throw IllegalArgumentException(
        """
        For units ${unitsWithAmbiguousMoments.keys} there are multiple features computation moments.
        ${unitsWithAmbiguousMoments.entries.joinToString("\n")}

        !!! Solution: when using FeatureGetter, pass the 'specificComputationMoments',
        and remove ${unitsWithAmbiguousMoments.keys} from 'unitsWithDistinctComputationMoments'.

      """.trimIndent()
      )
    }

    val unitsWithoutMoments = units - registeredSubscriptions.keys
    if (unitsWithoutMoments.isNotEmpty()) {
      throw IllegalArgumentException(
        """
        For units $unitsWithoutMoments there are no registered features computation moments.
        
        !!! Solution: if you want features for $unitsWithoutMoments to be precomputed, when using MLTaskBuilder, in 'configurator',
        pass the moments when the features should be computed.

      """.trimIndent()
      )
    }

    // After both checks, each list holds exactly one subscription.
    return registeredSubscriptions.mapValues { it.value.first() }
  }

  private fun validateUniqueUnits(units: Collection<MLUnit<*>>) {
    val uniqueUnits = units.toSet()
    // Units occurring more than once in the passed collection
    val duplicatedUnits = uniqueUnits.filter { unit -> units.count { it == unit } > 1 }
    // For [A, B, A] the set is {A, B}, and only A is counted twice, so the error names [A].
    if (duplicatedUnits.isNotEmpty()) {
      throw IllegalArgumentException(
        """
        Passed multiple computation moments for $duplicatedUnits
      """.trimIndent()
      )
    }
  }

  private suspend fun getFromCacheComputingSomething(
    subscriptions: Map<MLUnit<*>, FeaturesComputationMoment<*>.Subscription>,
    computationMode: ComputationMode,
  ): MLTreeNodeFeatures {
    // The subscription keys are level units after validation, so this leaves exactly the units
    // without a chosen moment.
    val unitsToComputeNow = (levelUnits.units - subscriptions.keys)
    val result = unitsToComputeNow.associateWith {
      computeFeaturesForUnit(it).featuresPerProvider
    }

    val cachedFeatures = takeFromCache(subscriptions, computationMode)
    // The computed and cached key sets are disjoint by construction. On a shared key, the cached
    // entry would win because it is on the right of plus.
    return MLTreeNodeFeatures(
      levelUnits,
      result + cachedFeatures,
    )
  }

  private fun takeFromCache(
    subscriptions: Map<MLUnit<*>, FeaturesComputationMoment<*>.Subscription>,
    computationMode: ComputationMode,
  ): Map<MLUnit<*>, Map<FeatureProvider, List<Feature>>> {
    return subscriptions.entries.associate { (unit, subscription) ->
      val mlUnitInstance = levelUnits.getMLUnitInstance(unit)
      val unitSight = unitsSights[unit] ?: emptyUnitsMap()
      // The compute path passes featureFilters[unit] as it is, while this path falls back to
      // FeatureFilter.ACCEPT_ALL when a unit has no filter.
      val filter = featureFilters[unit] ?: FeatureFilter.ACCEPT_ALL
      // Unlike computeFeaturesForUnit, this passes the raw sight and gives the unit instance as a
      // separate argument.
      unit to subscription.getOrCompute(mlUnitInstance, unitSight, filter, computationMode, taskExecutor)
    }
  }
}
