/*
 * Records how each provider fared while ML units were extended: it lacked the units it needs, gave
 * an instance, or returned null. Each case keeps its provider.
 */
package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitProvider

/**
 * What one [MLUnitProvider] gave while extending ML units.
 */
sealed class ProvidingOutcome {
  data class InsufficientLevelUnits(val provider: MLUnitProvider<*>) : ProvidingOutcome()
  data class Success(val provider: MLUnitProvider<*>, val instance: MLUnitInstance<*>) : ProvidingOutcome()
  data class NullReturned(val provider: MLUnitProvider<*>) : ProvidingOutcome()
}
