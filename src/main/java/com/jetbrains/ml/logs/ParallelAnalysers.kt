package com.jetbrains.ml.logs

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.platform.SystemLoggerBuilder
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import java.util.concurrent.TimeoutException
import kotlin.time.Duration

fun <M : MLModel<P>, P> createParallelAnalyser(
  taskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  loggerBuilder: SystemLoggerBuilder,
): TaskParallelAnalyser<M, P> = TaskParallelAnalyser(taskAnalysers, loggerBuilder)

fun <M : MLModel<P>, P> createParallelAnalyser(
  treeAnalysers: Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>>,
): TreeParallelAnalyser<M, P> = TreeParallelAnalyser(treeAnalysers)

/**
 * Runs the task's analysers on each of its sessions.
 */
class TaskParallelAnalyser<M : MLModel<P>, P>(
  private val taskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  private val loggerBuilder: SystemLoggerBuilder,
) {
  /**
   * The analysis of a starting session, or null when the task has no analysers.
   */
  fun startMLSessionAnalysis(info: MLSessionInfo<M, P>): SessionParallelAnalyser<M, P>? =
    if (taskAnalysers.isEmpty()) null else SessionParallelAnalyser(info, taskAnalysers, loggerBuilder)
}

/**
 * Runs the task's analysers on one session, concurrently.
 */
class SessionParallelAnalyser<M : MLModel<P>, P>(
  private val info: MLSessionInfo<M, P>,
  private val taskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  loggerBuilder: SystemLoggerBuilder,
) {
  private val systemLogger = loggerBuilder.build(SessionParallelAnalyser::class.java)

  /**
   * Only analysers that return a listener take part. With none, the joined listener is built from
   * an empty list.
   */
  val sessionListener: MLSessionListenerTyped<M, P> =
    MLSessionListenerTyped.asJoinedListener(taskAnalysers.mapNotNull { it.startSessionAnalysis(info) })

  /**
   * Throws when the analysers together take longer than [maxDuration].
   */
  suspend fun analyseSessionWithTimeout(tree: MLTree.ATopNode<M, P>?, maxDuration: Duration, taskId: String): List<EventPair<*>> {
    // There is one deadline for all analysers together, not one each.
    val analysis = runWithTimeout(maxDuration, taskId) {
      // All analysers start before any is awaited. Results keep the analysers' order, not the
      // order they finish in. One failure cancels the rest and is rethrown.
      taskAnalysers.map { async { it.analyse(info, tree) } }.awaitAll().flatten()
    }
    // Reached only when the analysis finished in time and without error.
    systemLogger.debug { "Session ${info.sessionId} of ML task $taskId is analysed: $analysis" }
    return analysis
  }
}

/**
 * Runs the tree analysers of each unit on every node that holds the unit, concurrently.
 */
class TreeParallelAnalyser<M : MLModel<P>, P>(
  private val treeAnalysers: Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>>,
) {
  /**
   * Per node, per unit, the fields the analysers gave; throws when they take longer than the task's maxAnalysisDuration.
   */
  suspend fun analyseMLTreeWithTimeout(info: MLSessionInfo<M, P>, tree: MLTree<M, P>): Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>> =
    runWithTimeout(info.mlTask.maxAnalysisDuration, info.mlTask.id) {
      // Every node's analysers are launched before any result is awaited. A node holding no
      // registered unit maps to an empty map.
      tree.nodes().associateWith { node ->
        treeAnalysers.filterKeys { it in node.units }
          .mapValues { (_, analysers) -> analysers.map { async { it.analyse(node, info) } } }
      }.mapValues { (_, nodeAnalysis) -> nodeAnalysis.mapValues { (_, fields) -> fields.awaitAll().flatten() } }
    }
}

/**
 * T is non-null, so null here only means the deadline passed. coroutineScope keeps the analysers
 * inside the timed block, so a timeout cancels them too.
 */
private suspend fun <T : Any> runWithTimeout(maxDuration: Duration, taskId: String, analysis: suspend CoroutineScope.() -> T): T =
  withTimeoutOrNull(maxDuration) { coroutineScope { analysis() } }
    ?: throw TimeoutException("The analysis of ML task $taskId took longer than $maxDuration")
