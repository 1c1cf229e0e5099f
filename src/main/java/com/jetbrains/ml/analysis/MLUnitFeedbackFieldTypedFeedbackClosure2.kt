package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.schema.EventPair

/**
 * Wraps the feedback that [getFeedback] gives with the [owner]'s field.
 */
internal class MLUnitFeedbackFieldTypedFeedbackClosure2<I, F>(
  private val getFeedback: (MLUnitsMap, I) -> F,
  private val owner: MLUnitFeedbackFieldTyped<I, F, *, *>,
) : (MLUnitsMap, I) -> List<EventPair<*>> {
  /**
   * Always returns exactly one pair, the owner's field with the feedback, and a null feedback is
   * wrapped too.
   */
  override fun invoke(units: MLUnitsMap, instance: I): List<EventPair<*>> =
    listOf(owner.field.with(getFeedback(units, instance)))
}
