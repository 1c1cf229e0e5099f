package com.jetbrains.ml

/**
 * Derives an instance of [extendingUnit] from the instances of [requiredUnits].
 */
abstract class MLUnitProvider<T>(
  val extendingUnit: MLUnit<T>,
  override val requiredUnits: Set<MLUnit<*>>
) : MLUnitRequester {
  /**
   * Returns null when no instance can be derived from [units].
   */
  abstract fun provideInstance(units: MLUnitsMap): T?
}
