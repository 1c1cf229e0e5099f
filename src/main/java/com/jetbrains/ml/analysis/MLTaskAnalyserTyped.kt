package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLSessionListenerTyped
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree

/**
 * Analyses whole sessions of a task, in the background once they finish.
 */
interface MLTaskAnalyserTyped<M : MLModel<P>, P> {
  /**
   * A listener of the session that is starting, to follow it while it runs; null by default.
   */
  fun startSessionAnalysis(info: MLSessionInfo<M, P>): MLSessionListenerTyped<M, P>? = null

  /**
   * The fields of the session; [tree] is null when the session built none.
   */
  suspend fun analyse(info: MLSessionInfo<M, P>, tree: MLTree.ATopNode<M, P>?): List<EventPair<*>>
}
