/*
 * Starts a session's tree in one of three ways. startSession makes a Root and returns a builder
 * for its children, while predictSession and logSession make a SolitaryNode with or without a
 * prediction. Each path passes its node to topNodeHandler, which in MLSession accepts only one top
 * node per session.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Builds the top node of a session and hands it to [topNodeHandler].
 */
internal class MLTreeTopNodeBuilderImpl<M : MLModel<P>, P>(
  session: MLSession<M, P>,
  topNodeHandler: (MLTree.ATopNode<M, P>) -> Unit
) : MLTreeTopNodeBuilder<M, P>(session, topNodeHandler) {

  override fun startSession(rootFeatures: MLTreeNodeFeatures, rootContext: Any?): MLTreeMiddleNodeBuilder<M, P> {
    val children = CopyOnWriteArrayList<MLTree<M, P>>()
    val root = MLTree.Root(
      rootFeatures.levelUnits, rootContext, mlModel, rootFeatures, children, emptyMap(), session.info.platform
    )
    // The root reaches the handler before it has children; its list is the one later builders
    // fill, and if the handler throws, no child builder is returned.
    topNodeHandler(root)
    return MLTreeMiddleNodeBuilderImpl(session, listOf(root), mlModel, children)
  }

  override fun predictSession(rootFeatures: MLTreeNodeFeatures, rootContext: Any?): P {
    // The model sees only the root's features, as a one-element list.
    val prediction = mlModel.predict(listOf(rootFeatures))
    // Built after predict returns, so a model that throws records no top node.
    buildSolitaryNode(rootFeatures, rootContext, prediction)
    return prediction
  }

  override fun logSession(rootFeatures: MLTreeNodeFeatures, rootContext: Any?) {
    buildSolitaryNode(rootFeatures, rootContext, null)
  }

  private fun buildSolitaryNode(rootFeatures: MLTreeNodeFeatures, rootContext: Any?, prediction: P?) {
    topNodeHandler(MLTree.SolitaryNode(
      rootFeatures.levelUnits, rootContext, mlModel, rootFeatures, prediction, emptyMap(), session.info.platform
    ))
  }
}
