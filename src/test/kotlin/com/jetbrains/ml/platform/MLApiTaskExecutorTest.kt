/*
 * Tests MLApiTaskExecutor with two single-thread dispatchers named "high" and "low", telling where
 * a task ran by its thread's name. The undispatched flag changes only HIGH tasks, which then run
 * in the calling thread. completeInBackgroundBlocking waits for the result up to a timeout.
 */
package com.jetbrains.ml.platform

import com.jetbrains.ml.await
import com.jetbrains.ml.platform.MLApiTaskExecutor.TaskPriority.HIGH
import com.jetbrains.ml.platform.MLApiTaskExecutor.TaskPriority.LOW
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class MLApiTaskExecutorTest {
  /**
   * Daemon threads do not keep the JVM alive, so these executors need no shutdown.
   */
  private fun dispatcher(name: String) = Executors.newSingleThreadExecutor { Thread(it, name).apply { isDaemon = true } }.asCoroutineDispatcher()

  private fun executor(undispatched: Boolean) =
    MLApiTaskExecutor.configure(dispatcher("high"), dispatcher("low"), undispatched, CoroutineScope(SupervisorJob()))

  /**
   * Drops anything from " @" on, such as the coroutine name that kotlinx debug mode appends.
   */
  private fun threadName() = Thread.currentThread().name.substringBefore(" @")

  @Test
  fun `tasks run on the dispatcher of their priority`() = runBlocking {
    val executor = executor(false)
    assertEquals("high", executor.background(HIGH) { threadName() }.await())
    assertEquals("low", executor.background(LOW) { threadName() }.await())
    // Undispatched HIGH runs in the runBlocking thread, while LOW still goes to "low".
    assertEquals(threadName(), executor(true).background(HIGH) { threadName() }.await())
    assertEquals("low", executor(true).background(LOW) { threadName() }.await())

    val submitted = CompletableFuture<String>()
    executor.submitToBackground(LOW) { submitted.complete(threadName()) }
    assertEquals("low", submitted.await())
  }

  @Test
  fun `blocking completion returns the result or fails at its timeout`() {
    val executor = executor(false)
    assertEquals(42, executor.completeInBackgroundBlocking(HIGH, 1.seconds) { 42 })
    assertThrows<TimeoutCancellationException> {
      // The 5 s delay outlasts the 50 ms timeout.
      executor.completeInBackgroundBlocking(LOW, 50.milliseconds) { delay(5.seconds) }
    }
  }
}
