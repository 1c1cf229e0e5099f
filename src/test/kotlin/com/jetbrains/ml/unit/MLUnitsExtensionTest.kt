/*
 * Tests MLUnitsExtension, which derives units from the given ones through the platform's
 * MLUnitProviders. Each provider here builds its instance from its required units, so a derived
 * value shows the chain that made it. The tests cover chains, providers that return null,
 * ambiguous and cyclic providers, a restricting scope, and refining to a subset of the given
 * units.
 */
package com.jetbrains.ml.unit

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.MLUnitProvider
import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.TestPlatform
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MLUnitsExtensionTest {
  private val a = MLUnit<String>("a")
  private val b = MLUnit<String>("b")
  private val c = MLUnit<String>("c")
  private val d = MLUnit<String>("d")

  /** Provides [unit] as the concatenated instances of [required], or null when [derive] says so. */
  private fun provider(unit: MLUnit<String>, vararg required: MLUnit<String>, derive: (String) -> String? = { it + unit.name }) =
    object : MLUnitProvider<String>(unit, required.toSet()) {
      // Joins the required instances in order and by default appends the unit's name, so "x" for a
      // gives "xb" for b.
      override fun provideInstance(units: MLUnitsMap) = derive(required.joinToString("") { units[it] })
    }

  private fun extend(given: MLUnitsMap, vararg providers: MLUnitProvider<*>, scope: Set<MLUnit<*>>? = null) =
    MLUnitsExtension(TestPlatform(emptyList(), providers.toList()), given, scope)

  @Test
  fun `providers derive a chain of units from the given ones`() {
    // A given unit keeps its instance: a stays "x" even though a provider for a exists.
    val extension = extend(unitsMapOf(a with "x"), provider(b, a), provider(c, b), provider(a) { "replaced" })

    val extended = extension.extendedUnits
    assertEquals(listOf("x", "xb", "xbc"), listOf(a, b, c).map { extended[it] })
  }

  @Test
  fun `skipped providers are logged, ambiguous and cyclic ones throw`() {
    // b's provider returns null, so b is missing and c lacks its required unit; both reasons are
    // logged.
    val extension = extend(unitsMapOf(a with "x"), provider(b, a) { null }, provider(c, b))
    assertEquals(setOf(a), extension.extendedUnits.units)
    assertTrue(TestPlatform.logger.messages.any { "NullReturned" in it && "InsufficientLevelUnits" in it })

    assertThrows<IllegalArgumentException> { extend(unitsMapOf(a with "x"), provider(b, a), provider(b, a)) }
    val cycle = assertThrows<IllegalArgumentException> { extend(unitsMapOf(a with "x"), provider(b, c), provider(c, b)) }
    assertTrue("Cyclic" in cycle.message!!)
    // A scope naming d, which nothing gives or provides, throws; a scope of a and b stops before
    // c.
    assertThrows<IllegalArgumentException> { extend(unitsMapOf(a with "x"), provider(b, a), scope = setOf(a, d)) }
    assertEquals(setOf(a, b), extend(unitsMapOf(a with "x"), provider(b, a), provider(c, b), scope = setOf(a, b)).extendedUnits.units)
  }

  @Test
  fun `refining keeps what the remaining given units reach`() {
    val extension = extend(unitsMapOf(a with "x", d with "y"), provider(b, a), provider(c, d))

    // Only d is kept, with c derived from it as "yc"; b came from a rather than being given, so
    // refining to it throws IllegalStateException.
    val refined = extension.refineExtension(setOf(d))

    assertEquals(setOf(d, c), refined.units)
    assertEquals("yc", refined[c])
    assertThrows<IllegalStateException> { extension.refineExtension(setOf(b)) }
  }
}
