package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnit

/**
 * The debug text of one ML units extension: each provider's outcome.
 */
internal class MLUnitsExtensionCompanionBuildExtendedLevelUnitsClosure(
  private val units: Set<MLUnit<*>>,
  private val outcomes: List<ProvidingOutcome>
) : () -> String {
  /**
   * Each outcome on its own line, indented two spaces.
   */
  override fun invoke(): String = "Extension of ML units $units:\n" + outcomes.joinToString("\n") { "  $it" }
}
