/*
 * Runs suspend tasks as coroutines in the given scope, picking a dispatcher by priority and
 * letting only high-priority tasks optionally start undispatched; callers get a Deferred and the
 * scope controls cancellation.
 */
package com.jetbrains.ml.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class MLApiTaskExecutorCompanionConfigureClosure internal constructor(
  private val highPriorityDispatcher: CoroutineDispatcher,
  private val lowPriorityDispatcher: CoroutineDispatcher,
  private val useUndispatchedStart: Boolean,
  private val coroutineScope: CoroutineScope,
) : MLApiTaskExecutor {

  override fun <T> background(
    priority: MLApiTaskExecutor.TaskPriority,
    task: suspend () -> T,
  ): Deferred<T> {
    val dispatcher = when (priority) {
      MLApiTaskExecutor.TaskPriority.HIGH -> highPriorityDispatcher
      MLApiTaskExecutor.TaskPriority.LOW -> lowPriorityDispatcher
    }

    // Only high-priority tasks may start undispatched in the caller's thread
    val launchStart = when (priority) {
      // With UNDISPATCHED, the task runs in the caller's thread until its first suspension, then
      // resumes on the high-priority dispatcher.
      MLApiTaskExecutor.TaskPriority.HIGH -> if (useUndispatchedStart) CoroutineStart.UNDISPATCHED else CoroutineStart.DEFAULT
      MLApiTaskExecutor.TaskPriority.LOW -> CoroutineStart.DEFAULT
    }

    // A thrown exception is stored in the Deferred and rethrown by await.
    return coroutineScope.async(dispatcher, launchStart) {
      task()
    }
  }
}
