/*
 * Stores feature computation results in a size-bounded cache keyed by the set of instances of the
 * key units.
 */
package com.jetbrains.ml.computation

import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap

/**
 * A bounded [MomentStorage]; with [softValues] the garbage collector may drop results when memory is short.
 */
class CaffeineMomentStorage(
  override val storageKeyUnitsSet: Set<MLUnit<*>>,
  softValues: Boolean,
) : MomentStorage {
  /**
   * Beyond 1000 entries the cache evicts results, so getFromStorage can return null for a key that
   * was put earlier.
   */
  private val cache: Cache<Set<MLUnitInstance<*>>, FeatureComputationResult> = Caffeine.newBuilder()
    .maximumSize(MAX_SIZE)
    .apply { if (softValues) softValues() }
    .build()

  /**
   * Throws if units lacks a key unit. Maps with equal instances of the key units give equal keys,
   * whatever other units they hold.
   */
  override fun getStorageKey(units: MLUnitsMap): Set<MLUnitInstance<*>> =
    storageKeyUnitsSet.map { units.getMLUnitInstance(it) }.toSet()

  override fun putToStorage(key: Set<MLUnitInstance<*>>, result: FeatureComputationResult) = cache.put(key, result)

  override fun getFromStorage(key: Set<MLUnitInstance<*>>): FeatureComputationResult? = cache.getIfPresent(key)

  private companion object {
    const val MAX_SIZE = 1000L
  }
}
