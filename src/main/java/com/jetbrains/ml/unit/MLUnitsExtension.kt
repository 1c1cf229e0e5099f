/*
 * Extends a given map of ML unit instances with instances produced by the platform's unit
 * providers, and can later narrow that extension to a subset of the given units. Construction
 * computes everything at once: it picks the providers, orders them by their requirements, runs
 * each against the instances stored so far, and logs every outcome. The resulting provider and
 * requirement maps are kept so that refineExtension can drop the instances that depended on
 * excluded given units.
 */
package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitInstance
import com.jetbrains.ml.MLUnitProvider
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.platform.SystemLogger

class MLUnitsExtension(
  platform: MLApiPlatform,
  private val givenUnits: MLUnitsMap,
  extendedUnitsScope: Set<MLUnit<*>>? = null
) {

  data class ExtensionResult(
    val extendedUnits: MLUnitsMap,
    val providers: Map<MLUnit<*>, MLUnitProvider<*>>,
    val requirements: Map<MLUnitProvider<*>, List<MLUnitProvider<*>>>
  ) {
    /**
     * Inverse of requirements: if B requires A, requirements is {A: [], B: [A]} and contributions
     * is {A: [B]}; providers that nothing requires get no key.
     */
    val contributions: Map<MLUnitProvider<*>, List<MLUnitProvider<*>>> = requirements.inverted()
  }

  /**
   * Platform providers for units already present in givenUnits are dropped, so given instances are
   * never overridden; the given units instead join the provider list through
   * separateIntoExtenders.
   */
  private val extensionResult: ExtensionResult =
    run {
      val nonOverridingProviders = platform.mlUnitProviders.filter { it.extendingUnit !in givenUnits }
      val maximalExtendingUnitsScope = nonOverridingProviders.map { it.extendingUnit }.toSet() + givenUnits.units


      val extendingUnitsScope = when (extendedUnitsScope) {
        null -> maximalExtendingUnitsScope
        else -> {
          // The requested scope must be a subset of what can be supplied; for example, scope {X}
          // against supplies {A, B} fails with IllegalArgumentException naming {X}.
          require(maximalExtendingUnitsScope.containsAll(extendedUnitsScope)) {
            val missing = extendedUnitsScope - maximalExtendingUnitsScope
            """
          There are no ML unit providers for the following ML units: $missing

          !!! Solution: add `${MLUnitProvider::class.java}`s that would provide instances of the missing ML units

        """.trimIndent()
          }
          extendedUnitsScope
        }
      }

      buildExtendedLevelUnits(
        extendingUnitsScope = extendingUnitsScope,
        providers = nonOverridingProviders + separateIntoExtenders(givenUnits),
        units = givenUnits.units,
        systemLogger = platform.systemLoggerBuilder.build(javaClass)
      )
    }

  val extendedUnits: MLUnitsMap get() = extensionResult.extendedUnits

  /**
   * Throws IllegalStateException unless refinedUnits is a subset of the given units; each given
   * unit must also have a provider in the result, or getValue throws.
   */
  fun refineExtension(refinedUnits: Set<MLUnit<*>>): MLUnitsMap {
    check(givenUnits.units.containsAll(refinedUnits)) {
      """
      Unable to refine ML units map extension to $refinedUnits.
      The original units were ${givenUnits.units}
      Undefined: ${refinedUnits - givenUnits.units}
    """.trimIndent()
    }


    val allSources = givenUnits.units.map { extensionResult.providers.getValue(it) }.toSet()
    val availableSources = refinedUnits.map { extensionResult.providers.getValue(it) }.toSet()

    val unavailableNodes = hashSetOf<MLUnitProvider<*>>()

    // Marks the node and, transitively, every provider it contributed to
    fun markNodesUnavailableFrom(node: MLUnitProvider<*>) {
      unavailableNodes += node
      extensionResult.contributions[node]?.forEach(::markNodesUnavailableFrom)
    }

    // Example: given {A, B}, with C requiring A; refining to {B} marks A, then C, leaving only B's
    // provider.
    val unavailableSources = allSources - availableSources
    unavailableSources.forEach(::markNodesUnavailableFrom)
    val availableProviders = extensionResult.providers.values - unavailableNodes

    val refinedInstances = availableProviders.map { it.extendingUnit }
      .map { extensionResult.extendedUnits.getMLUnitInstance(it) }

    return unitsMapOf(refinedInstances)
  }

  companion object {
    private val RESOLVER = TopologicalSortingResolver()
    private fun buildExtendedLevelUnits(
      extendingUnitsScope: Set<MLUnit<*>>,
      providers: List<MLUnitProvider<*>>,
      units: Set<MLUnit<*>>,
      systemLogger: SystemLogger
    ): ExtensionResult {
      // Storage is filled in resolved order, so each provider sees only instances produced before
      // it; an unavailable or null result is recorded as an outcome instead of failing.
      val runnableProviders: Map<MLUnit<*>, MLUnitProvider<*>> = getRunnableProviders(extendingUnitsScope, providers)

      val dependencies = extractDependencies(runnableProviders)

      val extensionOrder = RESOLVER.resolve(dependencies)
      val storage = MLInstanceStorage()
      val providingOutcome = extensionOrder.map { unitProvider ->

        val accessibleUnits = ScopedMLUnitsMap.accessibleSafelyByOrNull(storage, unitProvider)

        if (accessibleUnits == null) {
          ProvidingOutcome.InsufficientLevelUnits(unitProvider)
        }
        else {
          val providedInstance = provideUnitInstance(unitProvider, accessibleUnits)

          if (providedInstance != null) {
            // Stored immediately so that later providers in the order can read this instance.
            storage.putLevelUnitInstance(providedInstance)
            ProvidingOutcome.Success(unitProvider, providedInstance)
          }
          else {
            ProvidingOutcome.NullReturned(unitProvider)
          }
        }
      }

      systemLogger.debug(MLUnitsExtensionCompanionBuildExtendedLevelUnitsClosure(units, providingOutcome))

      return ExtensionResult(
        extendedUnits = storage,
        providers = runnableProviders,
        requirements = dependencies
      )
    }


    /**
     * Each provider is mapped to the providers of its required units; getValue throws if a
     * required unit has no provider in the scope-filtered map.
     */
    private fun extractDependencies(map: Map<MLUnit<*>, MLUnitProvider<*>>): Map<MLUnitProvider<*>, List<MLUnitProvider<*>>> {
      return map.values.associateWith { desiredExtender ->
        desiredExtender.requiredUnits.map { requirementForDesiredExtender ->
          map.getValue(requirementForDesiredExtender)
        }
      }
    }

    /**
     * Turns each pair (provider, requirement) into (requirement, provider) and groups by
     * requirement.
     */
    private fun Map<MLUnitProvider<*>, List<MLUnitProvider<*>>>.inverted(): Map<MLUnitProvider<*>, List<MLUnitProvider<*>>> =
      entries
        .flatMap { (provider, associatedProviders) -> associatedProviders.map { associatedProvider -> associatedProvider to provider } }
        .groupBy({ it.first }, { it.second })


    private fun getRunnableProviders(
      extendingUnits: Set<MLUnit<*>>,
      providers: List<MLUnitProvider<*>>
    ): Map<MLUnit<*>, MLUnitProvider<*>> {
      // Providers are kept only when each of their required units is produced by some provider;
      // this checks one level only, and deeper gaps surface at run time.
      val potentiallyResolvableUnits: Set<MLUnit<*>> = providers.map { it.extendingUnit }.toSet()

      val runnableExtenders = providers
        .filter { it.requiredUnits.all { potentiallyResolvableUnits.contains(it) } }

      val ambiguouslyExtendableTiers = mutableListOf<Pair<MLUnit<*>, List<MLUnitProvider<*>>>>()
      // A unit with several runnable providers is recorded as ambiguous and dropped here.
      val providersByUnit = runnableExtenders.groupBy { it.extendingUnit }
        .mapNotNull { (mlUnit, providers) ->
          if (providers.size > 1) {
            ambiguouslyExtendableTiers.add(mlUnit to providers)
            return@mapNotNull null
          }
          providers.first()
        }
        .associateBy { it.extendingUnit }

      // Scope filtering comes after the ambiguity collection, so ambiguity in a unit outside the
      // scope still makes the require below fail.
      val extendersPerUnit = providersByUnit.filterKeys { it in extendingUnits }

      require(ambiguouslyExtendableTiers.isEmpty()) {
        "Some ML units could be resolved ambiguously: ${ambiguouslyExtendableTiers}"
      }


      return extendersPerUnit
    }

    private fun <T> provideUnitInstance(
      provider: MLUnitProvider<T>,
      requestedLevelUnits: MLUnitsMap
    ): MLUnitInstance<T>? {
      val instance = provider.provideInstance(requestedLevelUnits)
      // A non-null instance is bound to the provider's own unit; null passes through so the caller
      // can record NullReturned.
      return if (instance != null) provider.extendingUnit.with(instance)
      else null
    }
  }
}
