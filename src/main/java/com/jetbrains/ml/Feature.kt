package com.jetbrains.ml

/**
 * A computed value of a declared feature.
 */
data class Feature(val declaration: FeatureDeclaration<*>, val value: Any?)
