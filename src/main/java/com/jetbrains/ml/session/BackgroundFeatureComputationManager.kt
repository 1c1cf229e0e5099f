package com.jetbrains.ml.session

import com.jetbrains.ml.MLTask
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.platform.MLApiPlatform

/**
 * Subscribes a task to its features computation moments while the task is active.
 */
class BackgroundFeatureComputationManager<M : MLModel<P>, P : Any>(
  private val moments: Collection<FeaturesComputationMoment<*>>,
  platform: MLApiPlatform,
  private val taskId: String,
) {
  private val systemLogger = platform.systemLoggerBuilder.build(BackgroundFeatureComputationManager::class.java)

  /**
   * Null means inactive; a non-null list, even empty, means active. Volatile so isReady reads it
   * without the lock.
   */
  @Volatile
  private var subscriptions: List<FeaturesComputationMoment<*>.Subscription>? = null

  /**
   * Subscribes [task] to every moment; does nothing when it is active already.
   */
  @Synchronized
  fun activate(task: MLTask<M, P>) {
    // Keeps activate idempotent: a second call would subscribe task to each moment twice.
    if (subscriptions != null) return
    subscriptions = moments.map { it.subscribe(task) }
    systemLogger.debug { "ML task $taskId computes features at $moments" }
  }

  fun ensureActive(task: MLTask<M, P>) = activate(task)

  @Synchronized
  fun deactivate() {
    // Each subscription is ended once; deactivating an inactive manager does nothing.
    subscriptions?.forEach { it.unsubscribe() }
    subscriptions = null
  }

  fun isReady(): Boolean = subscriptions != null

  internal fun getComputationsSubscriptions(): Collection<FeaturesComputationMoment<*>.Subscription> =
    subscriptions.orEmpty()
}
