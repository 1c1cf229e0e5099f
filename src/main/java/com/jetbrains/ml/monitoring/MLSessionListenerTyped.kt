package com.jetbrains.ml.monitoring

import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.tree.MLTree

/**
 * Listens to one ML session.
 */
interface MLSessionListenerTyped<M, P> {
  /**
   * A root is handed over before its builder adds any children, so its children list may still be
   * growing.
   */
  fun onRootBuilt(root: MLTree.ATopNode<M, P>) {}

  /**
   * The tree is null when the session finished without building a top node.
   */
  fun onSessionFinished(tree: MLTree.ATopNode<M, P>?) {}

  /**
   * Gets the session's analysis, or the error that stopped it.
   */
  fun onSessionAnalysisFinished(error: Throwable?, analysis: List<EventPair<*>>?) {}

  /**
   * Gets the tree whose nodes carry their analysis, or the error that stopped it; both are null when no tree was built.
   */
  fun onTreeAnalysisFinished(error: Throwable?, tree: MLTree.ATopNode<M, P>?) {}

  companion object {
    /**
     * Forwards each call to the listeners in list order; an exception from one stops the calls to
     * those after it.
     */
    fun <M, P> asJoinedListener(listeners: List<MLSessionListenerTyped<M, P>>): MLSessionListenerTyped<M, P> =
      object : MLSessionListenerTyped<M, P> {
        override fun onRootBuilt(root: MLTree.ATopNode<M, P>) =
          listeners.forEach { it.onRootBuilt(root) }

        override fun onSessionFinished(tree: MLTree.ATopNode<M, P>?) =
          listeners.forEach { it.onSessionFinished(tree) }

        override fun onSessionAnalysisFinished(error: Throwable?, analysis: List<EventPair<*>>?) =
          listeners.forEach { it.onSessionAnalysisFinished(error, analysis) }

        override fun onTreeAnalysisFinished(error: Throwable?, tree: MLTree.ATopNode<M, P>?) =
          listeners.forEach { it.onTreeAnalysisFinished(error, tree) }
      }
  }
}
