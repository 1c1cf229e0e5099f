package com.jetbrains.ml

/**
 * The type of a feature's value.
 */
sealed class FeatureValueType {
  data object INT : FeatureValueType()
  data object DOUBLE : FeatureValueType()
  data object BOOLEAN : FeatureValueType()
  /**
   * Calling nullable() twice nests the type, as in Nullable(Nullable(INT)).
   */
  data class Nullable(val baseType: FeatureValueType) : FeatureValueType()
}
