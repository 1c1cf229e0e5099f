package com.jetbrains.ml.tree

import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.MLTask
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.computation.FeatureGetter
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.unit.unitsMapOf

/**
 * A builder of top (root or solitary) ML tree nodes, which is when there are currently no nodes in the tree.
 */
public sealed class MLTreeTopNodeBuilder<M : MLModel<P>, P>(
  session: MLSession<M, P>,
  internal val topNodeHandler: (MLTree.ATopNode<M, P>) -> Unit
) : MLTreeBuilder<M, P>(emptyList(), session) {
  /**
   * The model that the provider gave for this session's top node.
   */
  protected lateinit var mlModel: M

  /**
   * Start ML tree session with the specified root unit instances.
   * This function accepts `rootContext` object, which will be passed to your ML model as-is, allowing it to communicate with
   * your code.
   * `rootContext`, if specified, can be seen by your model before it even computes features, and the model may still
   * have a hand in deciding on the feature set, which `rootContext` doesn't support.
   */
  public fun buildSolitaryNode(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): SolitaryNodeCallConfigurator<FeaturesComputationConfigurator<P>, FeaturesComputationConfigurator<Unit>> {
    // A task with zero levels fails both this check and the one in buildRoot, so it has no valid
    // entry point.
    require(session.info.mlTask.levels.size == 1) {
      """
        An ML session can be completed in just one call if an only if it has only one level of ML units
        in '${MLTask::class.java}.units', your task has ${session.info.mlTask.levels.size} levels.

        !!! Solution: call 'buildRoot' instead

      """.trimIndent()
    }
    // Validating first means the model provider is never asked for a model with mismatched root
    // units.
    validate(rootUnits.units)
    // The model is provided here, once, before the caller chooses predict or onlyLog. Both
    // branches share this getter and its filter.
    val featureGetter = createFeatureGetter(rootUnits, rootContext)
    return object : SolitaryNodeCallConfigurator<FeaturesComputationConfigurator<P>, FeaturesComputationConfigurator<Unit>> {
      override fun predict(): FeaturesComputationConfigurator<P> = object : FeaturesComputationConfigurator<P> {
        // rootContext reaches the provider during getter creation and is passed here again with
        // the computed features.
        override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures): P =
          predictSession(featureGetter.computeFeatures(), rootContext)
      }

      override fun onlyLog(): FeaturesComputationConfigurator<Unit> = object : FeaturesComputationConfigurator<Unit> {
        override suspend fun computingFeatures(computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures) {
          logSession(featureGetter.computeFeatures(), rootContext)
        }
      }
    }
  }

  /**
   * Compute child feature set.
   * The `rootContext` will be passed to your ML model as-is, allowing it to communicate with your code.
   * `rootContext`, if specified, will be seen by ML model before it computes features, and the model may still have a
   * hand in deciding on the feature set, which `rootContext` doesn't support.
   */
  public fun buildRoot(
    rootUnits: MLUnitsMap,
    rootContext: Any? = null,
  ): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
    // Together with the check in buildSolitaryNode, exactly one of the two entry points is valid
    // for any non-empty task.
    require(session.info.mlTask.levels.size > 1) {
      """
        An ML session with just one level of ML units in '${MLTask::class.java}.units' can be
        completed with just one call.

        !!! Solution: call 'buildSolitaryNode' instead

      """.trimIndent()
    }
    validate(rootUnits.units)
    val featureGetter = createFeatureGetter(rootUnits, rootContext)
    return object : FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> {
      override suspend fun computingFeatures(
        computeFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures
      ): MLTreeMiddleNodeBuilder<M, P> =
        startSession(featureGetter.computeFeatures(), rootContext)
    }
  }

  /**
   * Compute child feature set.
   */
  public fun buildRoot(vararg units: MLUnitInstance<*>): FeaturesComputationConfigurator<MLTreeMiddleNodeBuilder<M, P>> =
    buildRoot(unitsMapOf(*units))

  /**
   * Returns the builder for the next level. Only buildRoot calls it.
   */
  protected abstract fun startSession(
    rootFeatures: MLTreeNodeFeatures,
    rootContext: Any?
  ): MLTreeMiddleNodeBuilder<M, P>

  /**
   * Add current ML root to the history.
   */
  protected abstract fun predictSession(
    rootFeatures: MLTreeNodeFeatures,
    rootContext: Any?
  ): P

  /**
   * Add currently constructed ML root to log.
   */
  protected abstract fun logSession(
    rootFeatures: MLTreeNodeFeatures,
    rootContext: Any?
  )

  private fun validate(units: Set<MLUnit<*>>) {
    // first() cannot fail here, because both callers have already required at least one level.
    val expected = session.info.mlTask.levels.first()
    require(units == expected) {
      """
        Invalid ML units passed while building ${session.info.mlTask.id}'s ML tree root
          Expected: $expected
          Actual:   $units
      """.trimIndent()
    }
  }

  private fun createFeatureGetter(rootUnits: MLUnitsMap, rootContext: Any?): FeatureGetter {
    // Here rootContext lets the model influence its own feature set before any feature is
    // computed.
    val mlModelFeatures = session.info.mlModelProvider
      .provideModel(session, rootUnits, rootContext)
      .also { mlModel = it }
      .knownFeatures
    val featureFilters = FeatureFilter.and(mlModelFeatures, FeatureFilter.not(session.info.ignoredFeatures))

    return FeatureGetter(
      platform = session.info.platform,
      levelUnits = rootUnits,
      unitsSights = getNextLevelUnitsSights(rootUnits),
      featureFilters = featureFilters,
      momentsSubscriptions = session.info.computationMomentsSubscriptions,
      taskExecutor = session.info.taskExecutor,
    )
  }
}
