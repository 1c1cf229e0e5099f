/*
 * Computes features for one instance of a target unit once its context units are known, stores the
 * results in a MomentStorage, and serves them to subscribed tasks. A task first calls subscribe,
 * which checks that the task's sight of the target unit fits the context and the storage key,
 * registers the task and returns a Subscription. computeNow checks the passed context, skips work
 * while no task is subscribed, computes every feature and stores the result under a key built from
 * the storage key units only. Subscription.getOrCompute builds the same kind of key from a task's
 * sight and either reads and filters the stored result or computes a fresh one.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.unit.MLUnitsExtension
import com.jetbrains.ml.unit.ScopedMLUnitsMap
import com.jetbrains.ml.unit.plus
import com.jetbrains.ml.unit.unitsMapOf
import kotlinx.coroutines.runBlocking
import java.util.concurrent.ConcurrentLinkedDeque

/**
 * It represents the moment of time when new ML state of the program satisfies [context] ML units
 *   and [instance] of [targetUnit] has to be added to the context. And new features of [instance]
 *   can be computed.
 */
abstract class FeaturesComputationMoment<T>(
  /**
   * All the features from this moment will be aggregated per one [instance] of this [targetUnit]
   */
  val targetUnit: MLUnit<T>,

  private val platform: MLApiPlatform,

  private val context: Set<MLUnit<*>> = setOf(),

  private val storage: MomentStorage = CaffeineMomentStorage(context + targetUnit, false)
) {

  /**
   * The storage key is built only from the context units plus the target unit, so it may not name
   * any other unit. For example, with context {A} and target T, the key {A, T} passes and the key
   * {B} fails.
   */
  init {
    require((context + targetUnit).containsAll(storage.storageKeyUnitsSet)) {"""
         $this's storage can't use keys outside of its context.
         Context with the target unit: ${context + targetUnit}
         Storage key: ${storage.storageKeyUnitsSet}
         Unknown: ${storage.storageKeyUnitsSet - (context + targetUnit)}
      """.trimIndent()}
    // computeNow and getOrCompute always add the target instance themselves, so the context must
    // not contain it.
    require(!context.contains(targetUnit)) {
      "You don't have to put the moment's target unit into the context: it will always be provided."
    }
  }

  /**
   * Tasks that use this moment; the deque can be changed and read concurrently without outside
   * locking, and a task added twice stays until it is removed twice.
   */
  private val subscribers = ConcurrentLinkedDeque<MLTask<*, *>>()

  /**
   * Computes features in this thread immediately.
   * It is not recommended to use this method in performance-critical sections.
   */
  @Suppress("unused")
  fun computeNowBlocking(instance: T, vararg contextInstances: MLUnitInstance<*>) {
    // Blocks the calling thread until the suspending computeNow has finished.
    runBlocking {
      computeNow(instance, *contextInstances)
    }
  }

  /**
   * Computes features in the same thread and suspends while doing it.
   * Use this method in performance-critical sections.
   */
  suspend fun computeNow(instance: T, vararg contextInstances: MLUnitInstance<*>) {
    computeNow(instance, unitsMapOf(*contextInstances))
  }

  /**
   * Computes features in the same thread and suspends while doing it.
   * Saves the computation result with its context into [storage]
   */
  suspend fun computeNow(instance: T, contextUnits: MLUnitsMap) {
    // Validation runs before the subscriber check, so a wrong context throws even when no task is
    // subscribed.
    validateContext(contextUnits.units)
    if (subscribers.isEmpty()) {
      return
    }
    val targetUnitInstance: MLUnitInstance<T> = targetUnit.with(instance)
    val unitWithItsSight = contextUnits + targetUnitInstance
    val extendedContext = MLUnitsExtension(platform, unitWithItsSight)
    // No filter is passed, so every feature is computed and stored; each subscription applies its
    // own filter when it reads the stored result.
    val computationResult = computeFeatures(
      platform, targetUnit, extendedContext, null
    )
    // Only the storage key units are kept, so this key matches the one getOrCompute builds
    // whenever those units have the same instances.
    val storageKeyUnits = ScopedMLUnitsMap.narrowedTo(unitWithItsSight, storage.storageKeyUnitsSet)
    val momentStorageKey = storage.getStorageKey(storageKeyUnits)
    storage.putToStorage(momentStorageKey, computationResult)
  }

  /**
   * Handle through which one subscribed task reads or computes features of this moment's target
   * unit.
   */
  internal inner class Subscription(
    internal val platform: MLApiPlatform,
    private val task: MLTask<*, *>
  ) {
    internal val moment = this@FeaturesComputationMoment

    internal fun getOrCompute(
      unitInstance: MLUnitInstance<*>,
      unitSight: MLUnitsMap,
      featureFilter: FeatureFilter?,
      computationMode: ComputationMode,
      taskExecutor: MLApiTaskExecutor
    ): Map<FeatureProvider, List<Feature>> {
      val unitWithItsSight = unitSight + unitInstance
      val storageKeyUnits = ScopedMLUnitsMap.narrowedTo(unitWithItsSight, storage.storageKeyUnitsSet)
      val momentStorageKey = storage.getStorageKey(storageKeyUnits)
      // A stored result is narrowed to the units in the caller's sight and then filtered; a null
      // filter keeps every feature.
      val cachedComputationResult = storage.getFromStorage(momentStorageKey)
        ?.refinedFeaturesPerProvider(unitsSet = unitWithItsSight.units)
        ?.mapValues { (_, features) -> features.filter { feature -> featureFilter?.accept(feature.declaration) ?: true } }
      // On a miss, features are computed with the filter already applied, and that result is not
      // put into storage.
      return cachedComputationResult
        ?: compute(taskExecutor, unitWithItsSight, featureFilter, computationMode).featuresPerProvider
    }

    private fun compute(
      taskExecutor: MLApiTaskExecutor,
      unitWithItsSight: MLUnitsMap,
      featureFilter: FeatureFilter?,
      computationMode: ComputationMode,
    ): FeatureComputationResult {
      // Background runs the computation through the task executor at high priority and waits at
      // most maxTimeout; ThisThread computes on the caller's thread.
      return when (computationMode) {
        is ComputationMode.Background -> {
          taskExecutor.completeInBackgroundBlocking(MLApiTaskExecutor.TaskPriority.HIGH, computationMode.maxTimeout) {
            val extendedUnitSight = MLUnitsExtension(platform, unitWithItsSight)
            computeFeatures(
              platform, targetUnit, extendedUnitSight, featureFilter
            )
          }
        }
        ComputationMode.ThisThread -> {
          val extendedUnitSight = MLUnitsExtension(platform, unitWithItsSight)
          // runBlocking holds the current thread until the closure, built from this subscription,
          // the moment, the extended sight and the filter, returns its result.
          runBlocking(
            block = FeaturesComputationMomentSubscriptionComputeClosure2(this, this@FeaturesComputationMoment, extendedUnitSight, featureFilter)
          )
        }
      }
    }

    internal fun unsubscribe() {
      // Once no tasks remain, computeNow returns without computing anything.
      subscribers.remove(task)
    }
  }

  internal fun subscribe(task: MLTask<*, *>): Subscription {
    // Index of the last level of the task that contains the target unit; -1 means the task never
    // uses that unit.
    val lastLevelIndex = task.levels.indexOfLast { it.contains(targetUnit) }
    require(lastLevelIndex != -1) {"""
        ${task.id} using this computation moment makes no effect, as the task does not use ML unit ${targetUnit.name}.
      """.trimIndent()}
    // A target unit that has no declared sight gets an empty one, which always passes the context
    // check below.
    val targetUnitSightInTask = task.unitsSights.getOrElse(targetUnit) { setOf() }
    require(context.containsAll(targetUnitSightInTask)) { """
        This computation moment $this can't compute features for task ${task.id} (yet).
        In this task, the declared (or automatically deduced) sight of $targetUnit is $targetUnitSightInTask, but the sight is not fully present in the moment's context.
        Missing: ${targetUnitSightInTask - context}
        
        !!! Solution:
        Step 1. Pass the missing ML units to 'context' on $this's initialization.
        Step 2. When calling $this.computeNow, pass the missing 
        
      """.trimIndent() }
    // if sight of the target unit (plus target unit itself) does not contain key units, then the computation may not work at all
    require((targetUnitSightInTask + targetUnit).containsAll(storage.storageKeyUnitsSet)) { """
      This computation moment $this can't compute features for task ${task.id} (yet).
      The computation moment's storage uses these ML units to identify the storage key: ${storage.storageKeyUnitsSet}.
      But only these ML units are present in the sight of $targetUnit in task ${task.id}: ${ targetUnitSightInTask + targetUnit }.
      Missing in the ML unit's sight: ${(storage.storageKeyUnitsSet - (targetUnitSightInTask + targetUnit))}

      !!! Solution: either
      1. Add the missing ML units to $targetUnit's sight in ${task.id}, or
      2. Remove the missing units from the storage's key, if the storage does not need them to identify the computation moment.

    """.trimIndent() }
    // Registered only after every check passes, so a rejected task never makes computeNow do any
    // work.
    subscribers.add(task)
    return Subscription(platform, task)
  }

  override fun toString(): String {
    return "${this::class.java.simpleName}(target=$targetUnit)"
  }

  /**
   * The passed units must equal the context exactly. With context {A, B}, passing {A} fails
   * because B is missing, and passing {A, B, C} fails because C is redundant.
   */
  private fun validateContext(units: Set<MLUnit<*>>) {
    require(units.containsAll(context)) { """
        Insufficient context when calling $this.computeNow
        This computation moment requires more context to compute all the ML features.
        Missing: ${context.minus(units)}

        !!! Solution: Pass the missing units' instances to 'computeNow'.

      """.trimIndent()
    }
    require(context.containsAll(units)) {
      val redundant = units - context
      "Passed redundant ML unit to $this: $redundant."
    }
  }
}
