package com.jetbrains.ml.unit

/**
 * Orders nodes so that each one comes after the nodes it depends on.
 */
class TopologicalSortingResolver {
  /**
   * Throws [IllegalArgumentException] naming the cycle when the dependencies have one.
   */
  fun <T> resolve(dependencies: Map<T, List<T>>): List<T> {
    val resolved = LinkedHashSet<T>()
    val path = mutableListOf<T>()

    fun visit(node: T) {
      if (node in resolved) return
      // path is the current chain: a depending on b depending on a throws "Cyclic dependency: a ->
      // b -> a".
      require(node !in path) { "Cyclic dependency: ${(path.dropWhile { it != node } + node).joinToString(" -> ")}" }
      path.add(node)
      // Nodes named only as dependencies are still included, before their dependents.
      dependencies[node].orEmpty().forEach(::visit)
      path.removeAt(path.lastIndex)
      resolved.add(node)
    }

    dependencies.keys.forEach(::visit)
    return resolved.toList()
  }
}
