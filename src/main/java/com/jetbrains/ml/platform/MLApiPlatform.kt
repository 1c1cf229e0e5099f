package com.jetbrains.ml.platform

import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitProvider
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.session.MLSessionInfo
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * What the program offers to ML tasks: feature providers, ML unit providers, its logger, and the tasks' listeners.
 */
open class MLApiPlatform(
  val featureProviders: List<FeatureProvider>,
  val mlUnitProviders: List<MLUnitProvider<*>>,
  val systemLoggerBuilder: SystemLoggerBuilder,
) {
  /**
   * Copy-on-write lists let listeners be added while a joined listener iterates them, without a
   * lock.
   */
  private val taskListeners = ConcurrentHashMap<String, MutableList<MLTaskListenerTyped<*, *>>>()

  fun addTaskListener(taskId: String, listener: MLTaskListenerTyped<*, *>) {
    // computeIfAbsent creates each task's list atomically, so concurrent first registrations for
    // one id keep both listeners.
    taskListeners.computeIfAbsent(taskId) { CopyOnWriteArrayList() }.add(listener)
  }

  companion object {
    /**
     * The feature providers of [units], grouped by unit; a unit with no provider has no entry.
     */
    fun getFeatureProvidersOfLevelUnits(platform: MLApiPlatform, units: Set<MLUnit<*>>): Map<MLUnit<*>, List<FeatureProvider>> =
      platform.featureProviders.filter { it.unit in units }.groupBy { it.unit }

    /**
     * One listener that forwards to every listener registered for [taskId].
     */
    @Suppress("UNCHECKED_CAST")
    fun <M : MLModel<P>, P> getJoinedTaskListener(platform: MLApiPlatform, taskId: String): MLTaskListenerTyped<M, P> {
      // The registered list itself is used, so listeners added later for this id are asked too. An
      // id with none gives an empty list that later registrations do not reach.
      val listeners = platform.taskListeners[taskId].orEmpty() as List<MLTaskListenerTyped<M, P>>
      // A listener returning null is left out of that session's joined listener.
      return MLTaskListenerTyped { info: MLSessionInfo<M, P> ->
        MLSessionListenerTyped.asJoinedListener(listeners.mapNotNull { it.onSessionStarted(info) })
      }
    }
  }
}
