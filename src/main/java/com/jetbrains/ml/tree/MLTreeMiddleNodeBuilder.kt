package com.jetbrains.ml.tree

import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.FeatureGetter
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.unit.unitsMapOf

/**
 * A builder of intermediate ML tree nodes, which is when one already has a parent node and is starting to build its
 * children.
 */
public abstract class MLTreeMiddleNodeBuilder<M : MLModel<P>, P>(
  session: MLSession<M, P>,
  upperNodes: List<MLTree<M, P>>,
  internal val mlModel: M,
) : MLTreeBuilder<M, P>(upperNodes, session) {

  /**
   * Compute child feature set.
   */
  public fun buildChild(
    units: MLUnitsMap,
    context: Any? = null
  ): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
    // The level check runs when buildChild is called, before any feature computation, so a child
    // requested on the last level fails at once.
    requireCanBuildChild()
    // Set equality: the units must match this depth's level exactly, in any order, with none
    // missing or extra.
    validate(units.units)
    // The getter is created eagerly, so its filter and sights are fixed at call time rather than
    // when computingFeatures runs.
    val featureGetter = createFeatureGetter(units)
    return object : FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
      override suspend fun computingFeatures(
        computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures
      ): MLTreeMiddleNodeBuilder<M, P> =
        buildChildren(featureGetter.computeFeatures(), context)
    }
  }

  /**
   * Compute child feature set.
   */
  public fun buildChild(vararg units: MLUnitInstance<*>): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> =
    buildChild(unitsMapOf(*units))

  /**
   * Obtain prediction for this child and log its computed features.
   */
  public fun predict(units: MLUnitsMap, context: Any? = null): FeaturesComputationConfigurator<P> {
    // Example: with three levels and one upper node, 1 + 1 < 3 throws; with two upper nodes, 2 + 1
    // == 3 passes.
    requireLowestLevel()
    validate(units.units)
    val featureGetter = createFeatureGetter(units)
    return object : FeaturesComputationConfigurator<P> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures): P =
        predict(featureGetter.computeFeatures(), context)
    }
  }

  /**
   * Obtain prediction for this child and log its computed features.
   */
  public fun predict(vararg units: MLUnitInstance<*>): FeaturesComputationConfigurator<P> =
    predict(unitsMapOf(*units))

  /**
   * Log features of this leaf, but don't obtain its prediction.
   */
  public fun onlyLog(
    units: MLUnitsMap,
    context: Any? = null
  ): FeaturesComputationConfigurator<Unit> {
    requireLowestLevel()
    validate(units.units)
    val featureGetter = createFeatureGetter(units)
    return object : FeaturesComputationConfigurator<Unit> {
      override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures) {
        onlyLog(featureGetter.computeFeatures(), context)
      }
    }
  }

  /**
   * Log features of this leaf, but don't obtain its prediction.
   */
  public fun onlyLog(vararg units: MLUnitInstance<*>): FeaturesComputationConfigurator<Unit> =
    onlyLog(unitsMapOf(*units))

  /**
   * Unlike the top builder, this uses the model already held by the builder and does not ask the
   * provider again.
   */
  private fun createFeatureGetter(nodeUnits: MLUnitsMap): FeatureGetter {
    val mlModelFeatures = mlModel.knownFeatures
    // A feature passes only if the model knows it and the session does not list it as ignored.
    val featureFilters = FeatureFilter.and(mlModelFeatures, FeatureFilter.not(session.info.ignoredFeatures))

    return FeatureGetter(
      platform = session.info.platform,
      levelUnits = nodeUnits,
      unitsSights = getNextLevelUnitsSights(nodeUnits),
      featureFilters = featureFilters,
      momentsSubscriptions = session.info.computationMomentsSubscriptions,
      taskExecutor = session.info.taskExecutor
    )
  }

  /**
   * Creates the builder for the children of a node with the computed features.
   */
  protected abstract fun buildChildren(
    nodeFeatures: MLTreeNodeFeatures,
    nodeContext: Any?
  ): MLTreeMiddleNodeBuilder<M, P>

  /**
   * Obtains the prediction for a leaf with the computed features.
   */
  protected abstract fun predict(leafFeatures: MLTreeNodeFeatures, leafContext: Any?): P

  /**
   * Records a leaf with the computed features without a prediction.
   */
  protected abstract fun onlyLog(leafFeatures: MLTreeNodeFeatures, leafContext: Any?)

  private fun validate(units: Set<MLUnit<*>>) {
    // Ancestors count as the depth, so with two upper nodes the units must equal levels[2]. Every
    // caller runs its level check before this.
    val expected = session.info.mlTask.levels[upperNodes.size]
    require(units == expected) {
      """
        Invalid ML units passed while building ${session.info.mlTask.id}'s ML tree node on depth ${upperNodes.size}
        
          Expected: $expected
          Actual:   $units
        
      """.trimIndent()
    }
  }

  protected fun requireLowestLevel() {
    // True while at least one level remains below the node being built.
    if (upperNodes.size + 1 < session.info.mlTask.levels.size)
      throwNotLowestLevel()
  }

  protected fun requireCanBuildChild() {
    // True only when the node being built is on the last level, which has no children.
    if (upperNodes.size + 1 == session.info.mlTask.levels.size)
      throwCantBuildChild()
  }

  protected fun throwNotLowestLevel(): Nothing =
    throw Exception(
      """
        Impossible to make a prediction (or only log) on this level of your ML task, as it is not the lowest level.
        The node's depth is ${prevNodeDepth + 1} out of ${session.info.mlTask.levels.size}.
  
        !!! Solution: call 'buildChild' first
  
      """.trimIndent()
    )

  /**
   * IllegalAccessError is an Error, not an Exception, so a catch of Exception does not intercept
   * it, unlike throwNotLowestLevel.
   */
  protected fun throwCantBuildChild(): Nothing =
    throw IllegalAccessError("""
      Impossible to build a children on this level of your ML task, as it the lowest level.

      !!! Solution: call 'onlyLog' or 'predict' first

    """.trimIndent()
    )
}
