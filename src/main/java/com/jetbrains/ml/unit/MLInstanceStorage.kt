/*
 * Keeps unit instances in an insertion-ordered map keyed by unit and builds such maps from lists
 * of instances. A later instance of a unit replaces the earlier one, so unitsMapOf given two
 * instances of one unit keeps the last.
 */
package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap

/**
 * A mutable [MLUnitsMap]; a new instance of a unit replaces the old one.
 */
class MLInstanceStorage : MLUnitsMap {
  private val instances = LinkedHashMap<MLUnit<*>, MLUnitInstance<*>>()

  override val units: Set<MLUnit<*>>
    get() = instances.keys

  /**
   * Throws IllegalArgumentException naming the present units when the unit is absent.
   */
  override fun getMLUnitInstance(unit: MLUnit<*>): MLUnitInstance<*> =
    requireNotNull(instances[unit]) { "There is no instance of ML unit $unit among $units" }

  fun putLevelUnitInstance(instance: MLUnitInstance<*>) {
    instances[instance.unit] = instance
  }

  override fun toString(): String = instances.values.toString()
}

fun unitsMapOf(vararg instances: MLUnitInstance<*>): MLUnitsMap = unitsMapOf(instances.toList())

fun unitsMapOf(instances: List<MLUnitInstance<*>>): MLUnitsMap =
  MLInstanceStorage().apply { instances.forEach(::putLevelUnitInstance) }

fun emptyUnitsMap(): MLUnitsMap = MLInstanceStorage()

/**
 * Builds a new map and leaves the receiver unchanged; an instance of a unit already present
 * replaces that unit's old instance.
 */
operator fun MLUnitsMap.plus(instance: MLUnitInstance<*>): MLUnitsMap =
  unitsMapOf(units.map(::getMLUnitInstance) + instance)
