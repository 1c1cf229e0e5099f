/*
 * Holds one session's feedback on the instances of one unit, given either eagerly as a map per
 * instance or lazily as a function, and hands it out per tree node when the tree is analysed. Both
 * putFeedback overloads and the reader take the same lock, and every put signals feedbackGiven, so
 * a reader blocked on missing feedback wakes and checks again. finalizeRuntimeAnalysis walks the
 * tree's nodes that carry the unit and, for each declarator, waits until feedback exists or that
 * declarator's wait time, counted from the start of the call, has run out.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.MLUnitFeedbackTyped
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.tree.MLTree
import java.util.concurrent.TimeoutException
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.time.Duration
import kotlin.time.TimeSource

/**
 * The feedback given in one session on the instances of [unit], by each of its [declarators].
 */
class MLUnitRuntimeAnalysis<T>(
  private val unit: MLUnit<T>,
  private val declarators: Collection<EventFieldsDeclarator>,
) {
  private val lock = ReentrantLock()
  private val feedbackGiven = lock.newCondition()
  private val givenFeedback = mutableMapOf<EventFieldsDeclarator, MutableMap<T, List<EventPair<*>>>>()
  private val lazyFeedback = mutableMapOf<EventFieldsDeclarator, (MLUnitsMap, T) -> List<EventPair<*>>>()

  internal fun putFeedback(declarator: EventFieldsDeclarator, feedbackPerInstance: Map<T, List<EventPair<*>>>) = lock.withLock {
    requireDeclarator(declarator)
    // Later maps from the same declarator merge into earlier ones; an instance given twice keeps
    // the newer list.
    givenFeedback.getOrPut(declarator) { mutableMapOf() }.putAll(feedbackPerInstance)
    feedbackGiven.signalAll()
  }

  internal fun putFeedback(declarator: EventFieldsDeclarator, getFeedback: (MLUnitsMap, T) -> List<EventPair<*>>) = lock.withLock {
    requireDeclarator(declarator)
    // A lazy getter replaces any earlier getter of the declarator and, once set, is used for every
    // instance ahead of its map feedback.
    lazyFeedback[declarator] = getFeedback
    feedbackGiven.signalAll()
  }

  /**
   * Per node of [tree] that holds [unit], the feedback on its instance. Feedback that is missing is waited for up to
   * the declarator's waitForFeedback; then it throws when the declarator says so, and is left out otherwise.
   */
  fun <M, P> finalizeRuntimeAnalysis(tree: MLTree<M, P>): Map<MLTree<M, P>, List<EventPair<*>>> {
    // One mark serves the whole call, so the wait time is shared by all nodes and is not restarted
    // per node: with a 100 ms wait, a first missing instance can use all of it and later missing
    // ones then do not wait at all.
    val start = TimeSource.Monotonic.markNow()
    return tree.nodes().filter { unit in it.units }.associateWith { node ->
      declarators.flatMap { feedbackOn(it, node.units, node.units[unit], start) }
    }
  }

  private fun feedbackOn(declarator: EventFieldsDeclarator, units: MLUnitsMap, instance: T, start: TimeSource.Monotonic.ValueTimeMark) =
    lock.withLock {
      val feedback = declarator as? MLUnitFeedbackTyped<*, *, *>
      // A loop, because the condition can wake for feedback on other instances or declarators, or
      // wake spuriously.
      while (lazyFeedback[declarator] == null && givenFeedback[declarator]?.containsKey(instance) != true) {
        // A declarator that is not MLUnitFeedbackTyped, or has no waitForFeedback, gets zero and
        // so never blocks.
        val waitFor = feedback?.waitForFeedback ?: Duration.ZERO
        val remaining = waitFor - start.elapsedNow()
        if (remaining.isPositive()) {
          feedbackGiven.awaitNanos(remaining.inWholeNanoseconds)
          continue
        }
        // Only a typed declarator with a wait time set can throw; every other case of missing
        // feedback contributes an empty list.
        if (feedback?.waitForFeedback != null && feedback.throwOnTimeout) {
          throw TimeoutException("No feedback of $declarator on $unit $instance within $waitFor")
        }
        return@withLock emptyList()
      }
      lazyFeedback[declarator]?.invoke(units, instance) ?: givenFeedback.getValue(declarator).getValue(instance)
    }

  private fun requireDeclarator(declarator: EventFieldsDeclarator) =
    require(declarator in declarators) { "$declarator is not a runtime tree analyser of ML unit $unit in this task" }
}
