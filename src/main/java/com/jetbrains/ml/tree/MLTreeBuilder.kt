package com.jetbrains.ml.tree

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.unit.ScopedMLUnitsMap
import com.jetbrains.ml.unit.unitsMapOf

/**
 * Builds the nodes of one level of an ML session's tree, below [upperNodes].
 */
abstract class MLTreeBuilder<M : MLModel<P>, P>(
  protected val upperNodes: List<MLTree<M, P>>,
  protected val session: MLSession<M, P>,
) {
  /**
   * The number of nodes above the one being built, e.g. 1 directly under the root.
   */
  protected val prevNodeDepth: Int
    get() = upperNodes.size

  /**
   * Per unit of the node, the instances of the upper nodes and of the node itself that the unit sees in the task.
   */
  protected fun getNextLevelUnitsSights(nodeUnits: MLUnitsMap): Map<MLUnit<*>, MLUnitsMap> {
    // Upper levels come first, and unitsMapOf keeps the last instance of a unit, so the node's own
    // instance wins.
    val visibleUnits = (upperNodes.map { it.units } + nodeUnits).flatMap { map -> map.units.map(map::getMLUnitInstance) }
    val visible = unitsMapOf(visibleUnits)
    // A unit absent from the task's unitsSights sees nothing.
    return nodeUnits.units.associateWith { unit ->
      ScopedMLUnitsMap.narrowedTo(visible, session.info.mlTask.unitsSights[unit].orEmpty())
    }
  }
}
