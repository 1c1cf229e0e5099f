package com.jetbrains.ml

/**
 * Tells which features are wanted.
 */
fun interface FeatureFilter {
  fun accept(declaration: FeatureDeclaration<*>): Boolean

  companion object {
    val ACCEPT_ALL: FeatureFilter = FeatureFilter { true }

    /**
     * Per unit, the features that both maps accept; a unit missing from a map is not filtered by it.
     */
    fun and(a: Map<MLUnit<*>, FeatureFilter>, b: Map<MLUnit<*>, FeatureFilter>): Map<MLUnit<*>, FeatureFilter> =
      (a.keys + b.keys).associateWith { unit ->
        val first = a[unit] ?: ACCEPT_ALL
        // For example, a = {u: f} and b = {} give u a filter that accepts exactly what f accepts.
        val second = b[unit] ?: ACCEPT_ALL
        // The second filter is not called when the first one rejects.
        FeatureFilter { first.accept(it) && second.accept(it) }
      }

    /**
     * Per unit, the features that [m] rejects.
     */
    fun not(m: Map<MLUnit<*>, FeatureFilter>): Map<MLUnit<*>, FeatureFilter> =
      m.mapValues { (_, filter) -> FeatureFilter { !filter.accept(it) } }
  }
}
