/*
 * Computes the features of one target unit and checks them against what each provider declares.
 * First it takes the providers registered for the target and narrows them by the extension's units
 * and by whether they could be useful under the filter. Next, each remaining provider runs with
 * its own scoped view of the available units. Its output is then cleaned of features the filter
 * rejects and validated before everything is wrapped with the extension in a
 * FeatureComputationResult. Validation failures throw IllegalArgumentException, except that
 * undeclared features from an ObsoleteFeatureProvider are only reported.
 */
package com.jetbrains.ml.computation

import com.jetbrains.ml.Feature
import com.jetbrains.ml.FeatureFilter
import com.jetbrains.ml.FeatureProvider
import com.jetbrains.ml.FeatureValueType
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitRequester
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.ObsoleteFeatureProvider
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.tree.CodeLikePrinter
import com.jetbrains.ml.tree.reportNonDeclaredFeatures
import com.jetbrains.ml.unit.MLUnitsExtension
import com.jetbrains.ml.unit.ScopedMLUnitsMap

internal suspend fun computeFeatures(
  platform: MLApiPlatform,
  target: MLUnit<*>,
  unitsExtension: MLUnitsExtension,
  featureFilter: FeatureFilter?
): FeatureComputationResult {

  // getValue throws if the platform's map has no entry for the target, so the target must always
  // appear in its own lookup result.
  val runnableProviders = MLUnitRequester.fulfilledBy(
    MLApiPlatform.getFeatureProvidersOfLevelUnits(platform, setOf(target)).getValue(target),
    unitsExtension.extendedUnits
  )

  // A null filter means every feature is wanted, so ACCEPT_ALL stands in for it in both the
  // usefulness check and the later validation.
  val filter = featureFilter ?: FeatureFilter.ACCEPT_ALL
  val usefulProviders = runnableProviders.filter { it.couldBeUseful(filter) }

  val extendedUnits = unitsExtension.extendedUnits

  val featuresPerProvider =
    computeFeaturesForUnit(platform, target, usefulProviders, extendedUnits, filter)

  return FeatureComputationResult(featuresPerProvider, unitsExtension)
}

private suspend fun computeFeaturesForUnit(
  platform: MLApiPlatform,
  mlUnit: MLUnit<*>,
  featureProviders: List<FeatureProvider>,
  availableUnits: MLUnitsMap,
  usefulFeatures: FeatureFilter
): Map<FeatureProvider, List<Feature>> {

  val allComputedFeatures = mutableMapOf<FeatureProvider, List<Feature>>()
  for (featureProvider in featureProviders) {
    // These asserts only run when JVM assertions are enabled; they state the preconditions that
    // each provider belongs to this unit and finds all its required units.
    assert(featureProvider.unit == mlUnit)
    assert(featureProvider.requiredUnits.all { availableUnits.contains(it) })

    // Each provider computes against a map scoped to itself rather than the full availableUnits.
    val safelyAccessibleUnits = ScopedMLUnitsMap.accessibleSafelyBy(availableUnits, featureProvider)
    allComputedFeatures[featureProvider] = featureProvider.computeFeatures(safelyAccessibleUnits, usefulFeatures)
  }

  // Every provider has finished computing before any result is filtered or validated, so one
  // provider's validation failure discards the results of all of them.
  val validFeatures = mutableMapOf<FeatureProvider, List<Feature>>()
  allComputedFeatures.forEach { (provider, computedFeatures) ->
    val redundanciesFreeFeatures = removeRedundantFeatures(usefulFeatures, provider, computedFeatures)

    validateFeatures(platform, provider, redundanciesFreeFeatures, usefulFeatures)

    validFeatures[provider] = redundanciesFreeFeatures
  }

  return validFeatures
}

private fun removeRedundantFeatures(
  usefulFeatures: FeatureFilter,
  featureProvider: FeatureProvider,
  computedFeaturesWithRedundancies: List<Feature>
): List<Feature> {
  return computedFeaturesWithRedundancies
    .mapNotNull {
      // A rejected feature is dropped via null in mapNotNull only when the policy tolerates
      // redundancy; otherwise the whole computation fails here.
      val featureIsUseful = usefulFeatures.accept(it.declaration)
      if (!featureIsUseful) {
        if (!featureProvider.featureComputationPolicy.tolerateRedundantFeatures) {
          throw IllegalArgumentException(
            """
              Feature $it of $featureProvider must not have been computed.
              To 'computeFeatures' a filter has been passed, which signalised that this feature was not needed. 
    
                !!! Solution: You could set FeatureComputationPolicy.tolerateRedundantFeatures to true, if this provider computes lightweight features,
                and redundantly computed features could be tolerated.
            """.trimIndent()
          )
        }
        null
      } else it
    }
}

private fun validateFeatures(
  platform: MLApiPlatform,
  featureProvider: FeatureProvider,
  computedFeatures: List<Feature>,
  usefulFeatures: FeatureFilter
) {
  val computedFeaturesDeclaration = computedFeatures.map { it.declaration }.toSet()

  if (featureProvider is ObsoleteFeatureProvider) {
    // Obsolete providers only get features outside their partial declarations reported through the
    // system logger; nothing is thrown for them.
    reportNonDeclaredFeatures(
      platform.systemLoggerBuilder,
      featureProvider,
      computedFeatures.filter {
        it.declaration !in featureProvider.partialFeaturesDeclaration
      }
    )
  }
  else {
    // Set difference of computed minus declared: computed {a, b, c} with declared {a, b} leaves
    // {c} and throws.
    val notDeclaredFeaturesDeclarations = computedFeaturesDeclaration - featureProvider.featureDeclarations.toSet()
    if (notDeclaredFeaturesDeclarations.isNotEmpty()) {
      throw IllegalArgumentException(
        """
          ${featureProvider.javaClass.name} computed features that were not declared:
            ${notDeclaredFeaturesDeclarations.map { it.name }}
            Computed: ${computedFeaturesDeclaration.map { it.name }}
            Declared: ${featureProvider.featureDeclarations.map { it.name }}

            !!! Solution: add this code fragment to ${featureProvider.javaClass.name}.featureDeclarations
            ${CodeLikePrinter.printCodeLikeString(notDeclaredFeaturesDeclarations)}
        """.trimIndent()
      )
    }
  }

  val maybePartialFeaturesDeclaration =
    if (featureProvider is ObsoleteFeatureProvider) {
      featureProvider.partialFeaturesDeclaration
    }
    else featureProvider.featureDeclarations

  // Declared features that were never computed; only those the filter accepts count as expected
  // below.
  val notComputedFeaturesDeclaration = maybePartialFeaturesDeclaration.toSet() - computedFeaturesDeclaration

  var expectedButNotComputedFeatureDeclarations =
    notComputedFeaturesDeclaration.filter { usefulFeatures.accept(it) }

  // With putNullImplicitly, missing nullable features are allowed: declared {a, b nullable} with
  // computed {a} leaves b filtered out, so nothing is thrown.
  if (featureProvider.featureComputationPolicy.putNullImplicitly) {
    expectedButNotComputedFeatureDeclarations = expectedButNotComputedFeatureDeclarations
      .filterNot { it.type is FeatureValueType.Nullable }
  }

  if (expectedButNotComputedFeatureDeclarations.isNotEmpty()) {
    throw IllegalArgumentException(
      """
        Some expected features were not computed

          Features ${expectedButNotComputedFeatureDeclarations.map { it.name }}
          were expected to be computed by ${featureProvider.javaClass.name}, because was declared and accepted by the useful features filter.

          If these features are nullable, you should mark their declarations as .nullable(),
          and then either put the 'null' to the result list explicitly, or mark the corresponding
          FeatureProvider's featureComputationPolicy as 'putNullImplicitly'.
      """.trimIndent()
    )
  }
}
