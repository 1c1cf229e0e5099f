/*
 * Models a session's tree as a sealed hierarchy. Its top is one of two top nodes carrying the
 * model and platform: a Root with children or a SolitaryNode with a prediction. Below a Root,
 * Middle nodes hold children and Leaf nodes hold a prediction. nodes() flattens a subtree in
 * pre-order, and per-unit runtime analysis uses that list to find the nodes that hold a unit.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.platform.MLApiPlatform

/**
 * A node of an ML session's tree: its units, the caller's context, its features and, per unit, its analysis.
 * Nodes are compared by identity.
 */
sealed class MLTree<M, P>(
  val units: MLUnitsMap,
  val context: Any?,
  val features: MLTreeNodeFeatures,
  val analysis: Map<MLUnit<*>, List<EventPair<*>>>,
) {
  /**
   * This node and all the nodes below it.
   */
  internal open fun nodes(): List<MLTree<M, P>> = listOf(this)

  /**
   * Only Root and SolitaryNode extend it, so a session's top node is always one of the two.
   */
  sealed class ATopNode<M, P>(
    units: MLUnitsMap,
    context: Any?,
    val mlModel: M,
    features: MLTreeNodeFeatures,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
    val platform: MLApiPlatform,
  ) : MLTree<M, P>(units, context, features, analysis)

  class Root<M, P>(
    units: MLUnitsMap,
    context: Any?,
    mlModel: M,
    features: MLTreeNodeFeatures,
    val children: List<MLTree<M, P>>,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
    platform: MLApiPlatform,
  ) : ATopNode<M, P>(units, context, mlModel, features, analysis, platform) {
    // Pre-order: a root with one Middle holding two Leafs lists root, middle, leaf, leaf.
    override fun nodes(): List<MLTree<M, P>> = listOf(this) + children.flatMap { it.nodes() }
  }

  /**
   * A one-level tree with no children, so nodes() gives just this node; prediction is null when
   * the session was only logged.
   */
  class SolitaryNode<M, P>(
    units: MLUnitsMap,
    context: Any?,
    mlModel: M,
    features: MLTreeNodeFeatures,
    val prediction: P?,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
    platform: MLApiPlatform,
  ) : ATopNode<M, P>(units, context, mlModel, features, analysis, platform)

  /**
   * Its children list is filled after the node is created, so the node grows while the session
   * builds the levels below it.
   */
  class Middle<M, P>(
    units: MLUnitsMap,
    context: Any?,
    features: MLTreeNodeFeatures,
    val children: List<MLTree<M, P>>,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : MLTree<M, P>(units, context, features, analysis) {
    override fun nodes(): List<MLTree<M, P>> = listOf(this) + children.flatMap { it.nodes() }
  }

  /**
   * Prediction is null for a leaf that was only logged.
   */
  class Leaf<M, P>(
    units: MLUnitsMap,
    context: Any?,
    features: MLTreeNodeFeatures,
    val prediction: P?,
    analysis: Map<MLUnit<*>, List<EventPair<*>>>,
  ) : MLTree<M, P>(units, context, features, analysis)
}
