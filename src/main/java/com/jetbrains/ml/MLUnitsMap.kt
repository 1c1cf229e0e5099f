package com.jetbrains.ml

/**
 * Instances of several ML units, at most one per unit.
 */
interface MLUnitsMap {
  val units: Set<MLUnit<*>>

  /**
   * Throws when the map holds no instance of [unit].
   */
  fun getMLUnitInstance(unit: MLUnit<*>): MLUnitInstance<*>

  operator fun contains(unit: MLUnit<*>): Boolean = unit in units

  /**
   * The cast is unchecked, so a wrong type surfaces only where the value is used.
   */
  @Suppress("UNCHECKED_CAST")
  operator fun <T> get(unit: MLUnit<T>): T = getMLUnitInstance(unit).value as T
}
