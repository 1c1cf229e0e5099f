package com.jetbrains.ml.computation

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap

/**
 * Keeps the features computed at a [FeaturesComputationMoment], keyed by the instances of [storageKeyUnitsSet].
 */
interface MomentStorage {
  val storageKeyUnitsSet: Set<MLUnit<*>>

  /**
   * Two computations with the same instances of the key units share one stored result.
   */
  fun getStorageKey(units: MLUnitsMap): Set<MLUnitInstance<*>>

  fun putToStorage(key: Set<MLUnitInstance<*>>, result: FeatureComputationResult)

  fun getFromStorage(key: Set<MLUnitInstance<*>>): FeatureComputationResult?
}
