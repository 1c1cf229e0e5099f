/*
 * Narrows typed unit feedback to one event field: the declared feedback schema is that field
 * alone, and each overload wraps values with field.with before passing them to the inherited
 * feedbackEventPairs.
 */
package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import kotlin.time.Duration

open class MLUnitFeedbackFieldTyped<I, F, M, P>(
    unit: MLUnit<I>,
    internal val field: EventField<F>,
    waitForFeedback: Duration? = null,
    throwOnTimeout: Boolean = true
) : MLUnitFeedbackTyped<I, M, P>(unit, waitForFeedback, throwOnTimeout) where M : MLModel<P>, P : Any {
  /**
   * Holds exactly one entry, so feedback declared by this unit covers only field.
   */
  override val feedbackDeclaration: List<EventField<*>> = listOf(field)

  fun feedback(mlSession: MLSession<M, P>, instance: I, feedback: F) =
    feedbackEventPairs(mlSession, instance, field.with(feedback))

  fun feedback(mlSession: MLSession<M, P>, feedbackPerInstance: Map<I, F>) =
    feedbackEventPairs(mlSession, feedbackPerInstance.mapValues { listOf(field.with(it.value)) })

  fun feedback(mlSession: MLSession<M, P>, getFeedback: (MLUnitsMap, I) -> F) =
    feedbackEventPairs(mlSession, MLUnitFeedbackFieldTypedFeedbackClosure2(getFeedback, this))
}
