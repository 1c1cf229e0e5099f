package com.jetbrains.ml.platform

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlin.time.Duration

/**
 * Runs the ML API's work in the background.
 */
interface MLApiTaskExecutor {
  enum class TaskPriority { HIGH, LOW }

  fun <T> background(priority: TaskPriority, task: suspend () -> T): Deferred<T>

  /**
   * Starts [task] without waiting for it.
   */
  fun submitToBackground(priority: TaskPriority, task: suspend () -> Unit) {
    // The Deferred is dropped, so a failure of task is not rethrown here.
    background(priority, task)
  }

  /**
   * Blocks until [task] is done in the background; after [timeout] it is cancelled and this throws.
   */
  fun <T> completeInBackgroundBlocking(priority: TaskPriority, timeout: Duration, task: suspend () -> T): T {
    val deferred = background(priority, task)
    try {
      // runBlocking blocks the calling thread; withTimeout throws TimeoutCancellationException
      // when timeout passes first.
      return runBlocking { withTimeout(timeout) { deferred.await() } }
    }
    finally {
      // Stops the task when the wait times out or is interrupted; after normal completion this has
      // no effect.
      deferred.cancel()
    }
  }

  companion object {
    fun configure(
      highPriorityDispatcher: CoroutineDispatcher,
      lowPriorityDispatcher: CoroutineDispatcher,
      useUndispatchedStart: Boolean,
      coroutineScope: CoroutineScope,
    ): MLApiTaskExecutor =
      MLApiTaskExecutorCompanionConfigureClosure(highPriorityDispatcher, lowPriorityDispatcher, useUndispatchedStart, coroutineScope)
  }
}
