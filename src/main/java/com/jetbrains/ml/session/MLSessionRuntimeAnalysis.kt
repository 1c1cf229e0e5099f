/*
 * Collects session-level fields while a session runs and returns them for the session's analysis.
 * Each record call checks its pairs' fields against everything the declarators declare before
 * queuing them, and finalizeRuntimeAnalysis returns a snapshot of the queue in arrival order.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.logs.schema.EventPair
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * The session-level fields recorded while a session runs, for the task's runtime session analysers.
 */
class MLSessionRuntimeAnalysis(private val declarators: Collection<EventFieldsDeclarator>) {
  private val fields = ConcurrentLinkedQueue<EventPair<*>>()

  internal fun record(pairs: List<EventPair<*>>) {
    val declared = declarators.flatMap { it.feedbackDeclaration }.toSet()
    // A batch with one undeclared field is rejected as a whole, so a failing call queues nothing;
    // an empty batch always passes.
    require(declared.containsAll(pairs.map { it.field })) {
      "Fields ${pairs.map { it.field } - declared} are not declared by the task's runtime session analysers"
    }
    fields.addAll(pairs)
  }

  fun finalizeRuntimeAnalysis(): List<EventPair<*>> = fields.toList()
}
