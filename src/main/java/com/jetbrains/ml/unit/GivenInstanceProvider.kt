/*
 * Wraps each already given unit instance in a provider that requires no units and always returns
 * that instance, so given units can be handled like any other unit provider.
 */
package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitProvider
import com.jetbrains.ml.MLUnitsMap

/**
 * Providers of the given instances, one each, requiring nothing.
 */
internal fun separateIntoExtenders(givenUnits: MLUnitsMap): List<MLUnitProvider<*>> =
  givenUnits.units.map { GivenInstanceProvider(givenUnits.getMLUnitInstance(it)) }

private class GivenInstanceProvider<T>(private val instance: MLUnitInstance<T>) : MLUnitProvider<T>(instance.unit, emptySet()) {
  override fun provideInstance(units: MLUnitsMap): T = instance.value

  override fun toString(): String = "given $instance"
}
