package com.jetbrains.ml

/**
 * How strictly a [FeatureProvider]'s output is checked.
 */
data class FeatureComputationPolicy(val tolerateRedundantFeatures: Boolean, val putNullImplicitly: Boolean)
