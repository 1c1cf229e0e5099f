package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree

/**
 * Analyses each tree node that holds the unit it is registered for.
 */
interface MLTreeAnalyserTyped<M : MLModel<P>, P> {
  /**
   * Called once per matching node, possibly concurrently with other nodes and other analysers.
   */
  suspend fun analyse(node: MLTree<M, P>, info: MLSessionInfo<M, P>): List<EventPair<*>>
}
