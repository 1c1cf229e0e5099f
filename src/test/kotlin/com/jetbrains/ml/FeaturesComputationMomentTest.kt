/*
 * Tests that a moment computes candidate features ahead of a prediction, under a query context,
 * and keeps them for the tasks that register it. Each test registers moments through
 * MLTaskConfigurator and activates the task. It then fills the moment with computeNowBlocking and
 * predicts candidates on a two-level tree, asking for precomputed features. A counter in the
 * candidate provider tells a stored result from a fresh one. The last test lists the contexts,
 * keys and lookups that throw IllegalArgumentException.
 */
package com.jetbrains.ml

import com.jetbrains.ml.computation.CaffeineMomentStorage
import com.jetbrains.ml.computation.ComputationMode
import com.jetbrains.ml.computation.FeatureGetter
import com.jetbrains.ml.computation.FeaturesComputationMoment
import com.jetbrains.ml.computation.MLTreeNodeFeatures
import com.jetbrains.ml.platform.MLApiPlatform
import com.jetbrains.ml.tree.computingFeaturesBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import kotlin.time.Duration.Companion.seconds

class FeaturesComputationMomentTest {
  private val call = FeatureDeclaration.int("call")
  private val other = FeatureDeclaration.int("other")
  /**
   * Every candidate computation bumps this before using it, so a call value equals the count at
   * that moment; JUnit makes a new instance per test, so it starts at 0 each time.
   */
  private var calls = 0

  /** Counts its computations, so a stored result shows an older count than a fresh one. */
  private val platform = TestPlatform(listOf(
    lengthProvider(query),
    provider(candidate, call, other) { _, useful -> listOf(call with ++calls, other with 0).filter { useful.accept(it.declaration) } },
  ))

  /**
   * The context defaults to query, the level above candidate in every task built here.
   */
  private class CandidateMoment(platform: MLApiPlatform, context: Set<MLUnit<*>> = setOf(query)) :
    FeaturesComputationMoment<String>(candidate, platform, context)

  private val moment = CandidateMoment(platform)

  /**
   * Builds two levels, query over candidate; lookups through a moment the task does not register
   * throw, so moments go in through the configurator.
   */
  private fun task(vararg moments: FeaturesComputationMoment<*>, model: SumModel = SumModel()) =
    taskBuilder(listOf(setOf(query), setOf(candidate)), model = SumModelProvider(model))
      .build(platform, MLTaskConfigurator(featuresComputationMoments = moments.toList()))

  /** The features [getFeatures] gives for each candidate under the root "q". */
  private fun MLTask<SumModel, Int>.candidateFeatures(vararg candidates: String, getFeatures: suspend FeatureGetter.() -> MLTreeNodeFeatures) =
    mlSession(executor()) {
      val root = topNodeBuilder.buildRoot(query with "q").computingFeaturesBlocking()
      // Each prediction is 1 for the length of "q" plus the candidate's call value, since other is
      // 0 or filtered away.
      candidates.map { root.predict(candidate with it).computingFeaturesBlocking(getFeatures) }
    }

  @Test
  fun `features computed at the moment are taken from its storage, the rest computed now`() {
    val task = task(moment, model = SumModel(mapOf(candidate to FeatureFilter { it == call })))
    task.activate()
    // Stores "stored" with call 1 under the context q; calls is now 1.
    moment.computeNowBlocking("stored", query with "q")

    // The model knows only call, so the stored entry holds call and not other.
    val fromCache = task.candidateFeatures("stored", "new") {
      getSomeFeaturesPrecomputed(setOf(candidate)).also { features ->
        assertEquals(listOf(call), features.featuresPerUnit.getValue(candidate).values.flatten().map { it.declaration })
      }
    }
    val inThisThread = task.candidateFeatures("stored", "new") { getAllFeaturesPrecomputed(ComputationMode.ThisThread) }

    // "stored" comes from storage (call 1) and "new" is computed now (call 2); in the second run
    // "stored" is still 1 and "new" becomes 3, so predicting "new" put nothing into the moment's
    // storage.
    assertEquals(listOf(1 + 1, 1 + 2), fromCache)
    assertEquals(listOf(1 + 1, 1 + 3), inThisThread)
  }

  @Test
  fun `only an active task gets the moment's features`() {
    val task = task(moment, CandidateMoment(platform))
    // The task is not active yet, so nothing is computed and calls stays 0.
    moment.computeNowBlocking("c", query with "q")
    assertFalse(task.isActive)
    assertEquals(0, calls)
    task.ensureActive()
    task.activate()
    assertTrue(task.isActive)
    // Nothing was stored for "c" while the task was inactive, and asking for all features
    // precomputed throws.
    assertThrows<IllegalArgumentException> { task.candidateFeatures("c") { getAllFeaturesPrecomputed() } }
    moment.computeNowBlocking("c", query with "q")
    // Now "c" is stored with call 1, and naming the moment directly gives 1 + 1.
    assertEquals(listOf(1 + 1), task.candidateFeatures("c") { getSomeFeaturesPrecomputed(emptySet(), listOf(moment)) })

    task.deactivate()
    assertFalse(task.isActive)
    // After deactivation the moment computes nothing, so calls stays 1.
    moment.computeNowBlocking("d", query with "q")
    assertEquals(1, calls)
  }

  @Test
  fun `moments reject a context, key or use that the task does not fit`() {
    // An empty context does not match the query level above candidate, so activation throws.
    assertThrows<IllegalArgumentException> { CandidateMoment(platform, emptySet()).let { task(it).activate() } }
    assertThrows<IllegalArgumentException> {
      // A storage keyed by word does not match the query context, so construction itself throws.
      object : FeaturesComputationMoment<String>(candidate, platform, setOf(query), CaffeineMomentStorage(setOf(word), false)) {}
    }
    assertThrows<IllegalArgumentException> {
      // A moment for word, a unit on no level of this task, fails at activation.
      object : FeaturesComputationMoment<String>(word, platform) {}.let { task(it).activate() }
    }
    task(moment).activate()
    // The given context instances must match the context exactly: a missing query or an extra word
    // both throw.
    assertThrows<IllegalArgumentException> { moment.computeNowBlocking("c") }
    assertThrows<IllegalArgumentException> { moment.computeNowBlocking("c", query with "q", word with "w") }

    val task = task(moment).apply { activate() }
    val unregistered = CandidateMoment(platform)
    // Lookups throw for a unit not on the candidate level, a moment the task does not register, a
    // unit and moment named together, a task with no moments, and a moment on the query level.
    assertThrows<IllegalArgumentException> { task.candidateFeatures("c") { getSomeFeaturesPrecomputed(setOf(word)) } }
    assertThrows<IllegalArgumentException> { task.candidateFeatures("c") { getSomeFeaturesPrecomputed(emptySet(), listOf(unregistered)) } }
    assertThrows<IllegalArgumentException> { task.candidateFeatures("c") { getSomeFeaturesPrecomputed(setOf(candidate), listOf(moment)) } }
    val noMoments = task().apply { activate() }
    assertThrows<IllegalArgumentException> { noMoments.candidateFeatures("c") { getSomeFeaturesPrecomputed(setOf(candidate)) } }
    val wrongLevel = object : FeaturesComputationMoment<String>(query, platform) {}
    assertThrows<IllegalArgumentException> { task(wrongLevel).apply { activate() }.candidateFeatures("c") { getSomeFeaturesPrecomputed(emptySet(), listOf(wrongLevel)) } }
  }
}
