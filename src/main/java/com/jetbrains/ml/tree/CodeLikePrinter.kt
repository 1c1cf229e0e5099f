/*
 * Prints feature declarations as the source text that declares them and uses that text in a
 * warning when a provider computed features it never declared. Each declaration becomes a call on
 * FeatureDeclaration, and a nullable type is printed by recursing on its base type.
 */
package com.jetbrains.ml.tree

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureDeclaration
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.FeatureValueType
import com.jetbrains.ml.platform.SystemLoggerBuilder

/**
 * Prints feature declarations as the code that declares them.
 */
object CodeLikePrinter {
  /**
   * Entries are joined by a comma and a line break; an empty collection gives an empty string.
   */
  fun printCodeLikeString(declarations: Collection<FeatureDeclaration<*>>): String =
    declarations.joinToString(",\n") { "FeatureDeclaration.${printDeclaration(it.name, it.type)}" }

  private fun printDeclaration(name: String, type: FeatureValueType): String = when (type) {
    FeatureValueType.INT -> "int(\"$name\")"
    FeatureValueType.DOUBLE -> "double(\"$name\")"
    FeatureValueType.BOOLEAN -> "boolean(\"$name\")"
    is FeatureValueType.Nullable -> printDeclaration(name, type.baseType) + ".nullable()"
  }
}

/**
 * Warns that [provider] computed [features] it did not declare.
 */
fun reportNonDeclaredFeatures(loggerBuilder: SystemLoggerBuilder, provider: FeatureProvider, features: List<Feature>) {
  // Nothing is logged when the provider computed no undeclared features.
  if (features.isEmpty()) return
  // The declarations go through toSet before printing, so features that share a declaration print
  // it once.
  loggerBuilder.build(provider.javaClass).warn {
    """
      ${provider.javaClass.name} computed features that were not declared: ${features.map { it.declaration.name }}
      Declare them in ${provider.javaClass.name}:
      ${CodeLikePrinter.printCodeLikeString(features.map { it.declaration }.toSet())}
    """.trimIndent()
  }
}
