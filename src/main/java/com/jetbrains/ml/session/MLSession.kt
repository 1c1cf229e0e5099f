package com.jetbrains.ml.session

import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.model.MLModelProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.MLTreeTopNodeBuilder
import com.jetbrains.ml.tree.MLTreeTopNodeBuilderImpl
import java.util.concurrent.atomic.AtomicLong

/**
 * One use of an [MLTask]: its tree is built through [topNodeBuilder], and [finish] hands it to the task's listeners.
 */
@Suppress("UNCHECKED_CAST")
class MLSession<M : MLModel<P>, P> internal constructor(
  task: MLTask<*, *>,
  customSessionId: Long?,
  subscriptions: Collection<FeaturesComputationMoment<*>.Subscription>,
  platform: MLApiPlatform,
  taskExecutor: MLApiTaskExecutor,
) {
  /**
   * A given session id is used as is; otherwise ids come from one counter shared by all sessions
   * of all tasks, starting at 1.
   */
  val info: MLSessionInfo<M, P> = MLSessionInfo(
    task, customSessionId ?: nextSessionId.incrementAndGet(), platform, taskExecutor,
    task.mlModelProvider as MLModelProvider<M, P>, task.ignoredFeatures, subscriptions
  )

  private val runtimeSessionAnalysis = MLSessionRuntimeAnalysis(task.runtimeSessionAnalysers)
  /**
   * One runtime analysis per unit that has runtime tree analysers; other units get none, so
   * getUnitRuntimeAnalysis returns null for them.
   */
  private val runtimeTreeAnalysis: Map<MLUnit<*>, MLUnitRuntimeAnalysis<*>> =
    task.runtimeTreeAnalysers.mapValues { (unit, declarators) -> MLUnitRuntimeAnalysis(unit, declarators) }

  private val broadcast = MLSessionBroadcast(
    info, task.id,
    task.suspendableTaskAnalysers as Collection<MLTaskAnalyserTyped<M, P>>,
    task.suspendableTreeAnalysers as Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>>,
    runtimeSessionAnalysis, runtimeTreeAnalysis
  )

  @Volatile
  private var topNode: MLTree.ATopNode<M, P>? = null

  /**
   * Builds the session's only top node: a solitary node for a one-level task, a root otherwise.
   */
  val topNodeBuilder: MLTreeTopNodeBuilder<M, P> = MLTreeTopNodeBuilderImpl(this) { node ->
    check(topNode == null) { "The ML session ${info.sessionId} already has its top node" }
    // Stored before listeners hear of it, so finish still hands over this node when a listener
    // throws.
    topNode = node
    broadcast.broadcastOnRootBuilt(node)
  }

  /**
   * Kotlin runs initializers top to bottom; this block must stay after broadcast, or it would read
   * it before it is set.
   */
  init {
    broadcast.broadcastSessionStarted(info)
  }

  /**
   * Records fields of the session's runtime analysis; each must be declared by a runtime session analyser.
   */
  fun addSessionAnalysis(vararg fields: EventPair<*>) = runtimeSessionAnalysis.record(fields.toList())

  /**
   * The cast holds because each entry was built with its own key as its unit.
   */
  internal fun <T> getUnitRuntimeAnalysis(unit: MLUnit<T>): MLUnitRuntimeAnalysis<T>? =
    runtimeTreeAnalysis[unit] as MLUnitRuntimeAnalysis<T>?

  /**
   * Hands the built tree (null when none was built) to the listeners and starts its analysis.
   */
  fun finish() = broadcast.broadcastSessionFinished(topNode)

  private companion object {
    // Shared by every session in the process.
    val nextSessionId = AtomicLong()
  }
}
