package com.jetbrains.ml.analysis

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.session.MLUnitRuntimeAnalysis
import kotlin.time.Duration

/**
 * Feedback on the instances of [unit], put on the tree nodes that hold them. Register it among the task's runtime
 * tree analysers of [unit].
 * @param waitForFeedback how long the session's finish waits for feedback that is missing; null: it does not wait.
 * @param throwOnTimeout whether feedback still missing after [waitForFeedback] fails the tree analysis.
 */
abstract class MLUnitFeedbackTyped<I, M, P>(
  val unit: MLUnit<I>,
  val waitForFeedback: Duration?,
  val throwOnTimeout: Boolean,
) : EventFieldsDeclarator where M : MLModel<P>, P : Any {
  abstract override val feedbackDeclaration: List<EventField<*>>

  /**
   * This is shorthand for a one-entry map from the instance to the given pairs, in order.
   */
  fun feedbackEventPairs(mlSession: MLSession<M, P>, instance: I, vararg feedback: EventPair<*>) =
    runtimeAnalysis(mlSession).putFeedback(this, mapOf(instance to feedback.toList()))

  fun feedbackEventPairs(mlSession: MLSession<M, P>, feedbackPerInstance: Map<I, List<EventPair<*>>>) =
    runtimeAnalysis(mlSession).putFeedback(this, feedbackPerInstance)

  /**
   * The feedback is computed when the session finishes, for each node holding an instance.
   */
  fun feedbackEventPairs(mlSession: MLSession<M, P>, getFeedback: (MLUnitsMap, I) -> List<EventPair<*>>) =
    runtimeAnalysis(mlSession).putFeedback(this, getFeedback)

  /**
   * Every feedbackEventPairs overload goes through here. Each one throws IllegalArgumentException
   * when the session has no runtime analysis for unit, meaning this analyser is not registered as
   * a runtime tree analyser of unit in the task. No feedback is stored in that case.
   */
  private fun runtimeAnalysis(mlSession: MLSession<M, P>): MLUnitRuntimeAnalysis<I> =
    requireNotNull(mlSession.getUnitRuntimeAnalysis(unit)) { "$this is not a runtime tree analyser of ML unit $unit in this task" }
}
