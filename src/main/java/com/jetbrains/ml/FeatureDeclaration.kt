/*
 * Declares a typed feature by name and value type, with factories for int, double and boolean
 * features and a nullable variant.
 */
package com.jetbrains.ml

/**
 * Declares a feature that a [FeatureProvider] computes.
 */
data class FeatureDeclaration<T>(val name: String, val type: FeatureValueType) {
  fun nullable(): FeatureDeclaration<T?> = FeatureDeclaration(name, FeatureValueType.Nullable(type))

  /**
   * T checks the value at compile time, while the Feature stores it untyped.
   */
  infix fun with(value: T): Feature = Feature(this, value)

  companion object {
    fun int(name: String): FeatureDeclaration<Int> = FeatureDeclaration(name, FeatureValueType.INT)
    fun double(name: String): FeatureDeclaration<Double> = FeatureDeclaration(name, FeatureValueType.DOUBLE)
    fun boolean(name: String): FeatureDeclaration<Boolean> = FeatureDeclaration(name, FeatureValueType.BOOLEAN)
  }
}
