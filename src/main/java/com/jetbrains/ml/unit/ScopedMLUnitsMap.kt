package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitRequester
import com.jetbrains.ml.MLUnitsMap

/**
 * A view of [map] that holds only the units of [units].
 */
class ScopedMLUnitsMap private constructor(
  private val map: MLUnitsMap,
  override val units: Set<MLUnit<*>>
) : MLUnitsMap {
  override fun getMLUnitInstance(unit: MLUnit<*>): MLUnitInstance<*> {
    // Checked even when map holds unit, so a requester cannot read units outside its scope.
    require(unit in units) { "ML unit $unit is not accessible here, only $units are" }
    return map.getMLUnitInstance(unit)
  }

  /**
   * Lists only the scoped units.
   */
  override fun toString(): String = units.map(::getMLUnitInstance).toString()

  /**
   * The safe accessors scope to the required units only; narrowedTo never fails, e.g. scope {a, b}
   * on a map of {b, c} gives {b}.
   */
  companion object {
    /**
     * The [requester]'s required units of [units]; throws when one of them is missing.
     */
    fun accessibleSafelyBy(units: MLUnitsMap, requester: MLUnitRequester): ScopedMLUnitsMap =
      requireNotNull(accessibleSafelyByOrNull(units, requester)) {
        "$requester requires ML units ${requester.requiredUnits - units.units}, which are not available"
      }

    /**
     * The [requester]'s required units of [units], or null when one of them is missing.
     */
    fun accessibleSafelyByOrNull(units: MLUnitsMap, requester: MLUnitRequester): ScopedMLUnitsMap? =
      if (units.units.containsAll(requester.requiredUnits)) ScopedMLUnitsMap(units, requester.requiredUnits) else null

    /**
     * The units of [units] that are in [scope].
     */
    fun narrowedTo(units: MLUnitsMap, scope: Set<MLUnit<*>>): ScopedMLUnitsMap =
      ScopedMLUnitsMap(units, units.units intersect scope)
  }
}
