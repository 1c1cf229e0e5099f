/*
 * Builds the levels below a root. Each call adds a node to the children list this builder shares
 * with its parent node, so nodes appear in the tree as soon as they are built. buildChildren adds
 * a Middle with a fresh list and returns a builder whose upper nodes end with it, and a leaf
 * prediction feeds the model the features of every upper node plus the leaf's own.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Adds the children of the node above it to [children].
 */
internal class MLTreeMiddleNodeBuilderImpl<M : MLModel<P>, P>(
  session: MLSession<M, P>,
  upperNodes: List<MLTree<M, P>>,
  mlModel: M,
  private val children: MutableList<MLTree<M, P>>,
) : MLTreeMiddleNodeBuilder<M, P>(session, upperNodes, mlModel) {

  override fun buildChildren(nodeFeatures: MLTreeNodeFeatures, nodeContext: Any?): MLTreeMiddleNodeBuilder<M, P> {
    // The same list becomes the Middle's children and the new builder's target, which links the
    // next level into the tree.
    val grandChildren = CopyOnWriteArrayList<MLTree<M, P>>()
    val node = MLTree.Middle(nodeFeatures.levelUnits, nodeContext, nodeFeatures, grandChildren, emptyMap())
    children.add(node)
    return MLTreeMiddleNodeBuilderImpl(session, upperNodes + node, mlModel, grandChildren)
  }

  override fun predict(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): P {
    // Features go from the root downward and end with the leaf: two levels below the root the
    // model gets root, middle, leaf.
    val prediction = mlModel.predict(upperNodes.map { it.features } + leafFeatures)
    // The leaf is added only after predict returns, so a model that throws leaves no leaf behind.
    children.add(MLTree.Leaf(leafFeatures.levelUnits, leafContext, leafFeatures, prediction, emptyMap()))
    return prediction
  }

  override fun onlyLog(leafFeatures: MLTreeNodeFeatures, leafContext: Any?) {
    children.add(MLTree.Leaf(leafFeatures.levelUnits, leafContext, leafFeatures, null, emptyMap()))
  }
}
