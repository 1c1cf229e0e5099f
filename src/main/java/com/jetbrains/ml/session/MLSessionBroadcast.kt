/*
 * Fans out session lifecycle events to a joined listener and runs runtime and suspendable analysis
 * of sessions and ML trees. broadcastSessionStarted must run first: it creates the session
 * analyser and joined listener that the other broadcast methods use, and until then those methods
 * only skip listener calls. broadcastSessionFinished finalizes runtime analysis on the calling
 * thread, then hands suspendable analysis to low-priority background tasks. Their results are
 * merged per tree node and unit, and the tree is rebuilt with them attached. Every background
 * failure is logged and reported to the listener with a null result.
 */
package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.logs.SessionParallelAnalyser
import com.jetbrains.ml.logs.TaskParallelAnalyser
import com.jetbrains.ml.logs.TreeParallelAnalyser
import com.jetbrains.ml.logs.createParallelAnalyser
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.monitoring.MLTaskListenerTyped
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.MLApiTaskExecutor
import com.jetbrains.ml.platform.SystemLogger
import com.jetbrains.ml.tree.MLTree

/**
 * Broadcasts events to listeners and performs analysis of non-suspendable units and sessions
 * */
class MLSessionBroadcast<M, P> (
  private val sessionInfo: MLSessionInfo<M, P>,
  taskId: String,
  taskAnalysers: Collection<MLTaskAnalyserTyped<M, P>>,
  treeAnalysers: Map<MLUnit<*>, Collection<MLTreeAnalyserTyped<M, P>>>,
  private val runtimeSessionAnalysis: MLSessionRuntimeAnalysis,
  private val runtimeTreeAnalysis: Map<MLUnit<*>, MLUnitRuntimeAnalysis<*>>,
) where M: MLModel<P> {
  /**
   * Task analysers get the logger builder; tree analysers are built without one.
   */
  private val taskAnalyser: TaskParallelAnalyser<M, P> = createParallelAnalyser(taskAnalysers, sessionInfo.platform.systemLoggerBuilder)
  private val treeAnalyser: TreeParallelAnalyser<M, P> = createParallelAnalyser(treeAnalysers)
  private val taskListener: MLTaskListenerTyped<M, P> = MLApiPlatform.getJoinedTaskListener(sessionInfo.platform, taskId)
  private val systemLogger: SystemLogger = sessionInfo.platform.systemLoggerBuilder.build(MLSessionBroadcast::class.java)

  /**
   * Both stay null until broadcastSessionStarted, so any earlier broadcast reaches no listener.
   */
  private var sessionListener: MLSessionListenerTyped<M, P>? = null
  private var sessionAnalyser: SessionParallelAnalyser<M, P>? = null


  fun broadcastSessionStarted(sessionInfo: MLSessionInfo<M, P>) {
    val sessionAnalyser = taskAnalyser.startMLSessionAnalysis(sessionInfo)

    // listOfNotNull drops a missing analyser listener and a null result from the task listener, so
    // the joined listener may wrap one source, both, or none.
    val sessionListener = MLSessionListenerTyped.asJoinedListener(listOfNotNull(
      sessionAnalyser?.sessionListener,
      taskListener.onSessionStarted(sessionInfo),
    ))

    this.sessionAnalyser = sessionAnalyser
    this.sessionListener = sessionListener
  }

  fun broadcastOnRootBuilt(root: MLTree.ATopNode<M, P>) {
    sessionListener?.onRootBuilt(root)
  }

  fun broadcastSessionFinished(mlTree: MLTree.ATopNode<M, P>?) {
    sessionListener?.onSessionFinished(mlTree)

    // Finalized before the background submit, so runtime fields are taken on the caller's thread
    // and captured by the task.
    val sessionAnalysisFields = runtimeSessionAnalysis.finalizeRuntimeAnalysis()

    sessionInfo.taskExecutor.submitToBackground(MLApiTaskExecutor.TaskPriority.LOW) {
      try {
        // Without a session analyser the suspendable part is empty, but the runtime fields are
        // still reported.
        val suspendableAnalysis = sessionAnalyser?.analyseSessionWithTimeout(mlTree, sessionInfo.mlTask.maxAnalysisDuration, sessionInfo.mlTask.id) ?: emptyList()

        sessionListener?.onSessionAnalysisFinished(null, suspendableAnalysis + sessionAnalysisFields)
      } catch (e: Throwable) {
        systemLogger.error(e)
        sessionListener?.onSessionAnalysisFinished(e, null)
      }
    }

    if (mlTree != null) {
      // Runtime tree fields are computed here for every unit, outside the background task, as for
      // session fields.
      val runtimeTreeAnalysisFields: Map<MLUnit<*>, Map<MLTree<M, P>, List<EventPair<*>>>> = runtimeTreeAnalysis.mapValues { it.value.finalizeRuntimeAnalysis(mlTree) }
      sessionInfo.taskExecutor.submitToBackground(MLApiTaskExecutor.TaskPriority.LOW) {
        try {
          val suspendableTreeAnalysisFields = treeAnalyser.analyseMLTreeWithTimeout(sessionInfo, mlTree)

          // Merged as node, then unit, then fields. Runtime fields are added first, so for a
          // shared node and unit they precede the suspendable ones: runtime [a] plus suspendable
          // [b] gives [a, b].
          val completeTreeAnalysis: MutableMap<MLTree<M, P>, MutableMap<MLUnit<*>, MutableList<EventPair<*>>>> = mutableMapOf()

          for ((unit, runtimeUnitAnalysis) in runtimeTreeAnalysisFields) {
            for ((node, nodeFields) in runtimeUnitAnalysis) {
              completeTreeAnalysis.computeIfAbsent(node, ::newTreeUnitMap).computeIfAbsent(unit, ::newUnitFieldList).addAll(nodeFields)
            }
          }

          for ((node, nodeAnalysis) in suspendableTreeAnalysisFields) {
            for ((unit, unitAnalysis) in nodeAnalysis) {
              completeTreeAnalysis.computeIfAbsent(node, ::newTreeUnitMap).computeIfAbsent(unit, ::newUnitFieldList).addAll(unitAnalysis)
            }
          }

          sessionListener?.apply {
            val tree = buildAnalysedSessionTree(mlTree, completeTreeAnalysis)

            // The rebuild keeps the node kind of mlTree, which the cast to ATopNode relies on.
            onTreeAnalysisFinished(null, tree as MLTree.ATopNode<M, P>)
          }
        } catch (e: Throwable) {
          systemLogger.error(e)
          sessionListener?.onTreeAnalysisFinished(e, null)
        }
      }
    } else {
      // With no tree, no background task runs and the listener gets a null result with no error.
      sessionListener?.onTreeAnalysisFinished(null, null)
    }
  }

  /**
   * Recursively copies the tree, attaching each node's merged fields; a node with no entry gets an
   * empty map. Lookup uses the original nodes as keys, so it must run on the tree the analysis was
   * keyed by.
   */
  private fun buildAnalysedSessionTree(node: MLTree<M, P>, structureAnalysis: Map<MLTree<M, P>, Map<MLUnit<*>, List<EventPair<*>>>>): MLTree<M, P> {
    val nodeAnalysis = structureAnalysis[node] ?: emptyMap()
    return when (node) {
      is MLTree.Middle<M, P> -> MLTree.Middle(
        node.units,
        node.context,
        node.features,
        node.children.map { buildAnalysedSessionTree(it, structureAnalysis) },
        nodeAnalysis
      )
      is MLTree.Leaf<M, P> -> MLTree.Leaf(
        node.units,
        node.context,
        node.features,
        node.prediction,
        nodeAnalysis
      )
      is MLTree.Root<M, P> -> MLTree.Root(
        node.units,
        node.context,
        node.mlModel,
        node.features,
        node.children.map { buildAnalysedSessionTree(it, structureAnalysis) },
        nodeAnalysis,
        node.platform
      )
      is MLTree.SolitaryNode<M, P> -> MLTree.SolitaryNode(
        node.units,
        node.context,
        node.mlModel,
        node.features,
        node.prediction,
        nodeAnalysis,
        node.platform
      )
    }
  }
}
