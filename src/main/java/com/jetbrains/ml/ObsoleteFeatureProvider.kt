package com.jetbrains.ml

/**
 * A provider that declares only a part of what it computes; its other features are reported, not rejected.
 */
abstract class ObsoleteFeatureProvider(unit: MLUnit<*>) : FeatureProvider(unit) {
  abstract val partialFeaturesDeclaration: List<FeatureDeclaration<*>>

  /**
   * couldBeUseful consults only these declarations, so a filter that wants only undeclared
   * features finds this provider useless.
   */
  override val featureDeclarations: List<FeatureDeclaration<*>>
    get() = partialFeaturesDeclaration
}
