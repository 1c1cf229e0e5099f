/*
 * Tests tasks and sessions end to end over lengthProvider features. A session builds a tree level
 * by level, each node computes its features, and predict or onlyLog ends a path. A prediction is
 * the SumModel sum of the lengths along its path, and the RecordingLoggerProvider receives the
 * schema and the finished tree. The tests also cover which features get computed, how provider
 * output is checked against its declarations, and which builder calls each level accepts.
 */
package com.jetbrains.ml

import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.computingFeatures
import com.jetbrains.ml.tree.computingFeaturesBlocking
import com.jetbrains.ml.unit.unitsMapOf
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class MLTaskSessionTest {
  private val platform = TestPlatform(listOf(lengthProvider(query), lengthProvider(candidate), lengthProvider(word)))

  @Test
  fun `one-level session predicts from the computed features and the logger gets the tree`() {
    val logger = RecordingLoggerProvider()
    val models = SumModelProvider()
    val task = taskBuilder(listOf(setOf(query)), logger, models).build(platform)
    task.activate()
    // Activating twice prepares the model once; the schema lists length for query, the only level.
    task.activate()
    assertEquals(1, models.prepared)
    assertEquals(listOf(mapOf(query to listOf(length))), logger.schema)

    val prediction = task.mlSession(executor()) {
      // A one-level task has no root, so the node is solitary; "abc" has length 3.
      topNodeBuilder.buildSolitaryNode(unitsMapOf(query with "abc")).predict().computingFeaturesBlocking()
    }

    assertEquals(3, prediction)
    assertEquals(3, (logger.finishedTree.await() as MLTree.SolitaryNode).prediction)
    val onlyLogged = RecordingLoggerProvider()
    taskBuilder(listOf(setOf(query)), onlyLogged).build(platform).mlSession(executor()) {
      // onlyLog computes features but predicts nothing, so the logged node keeps its unit and a
      // null prediction.
      topNodeBuilder.buildSolitaryNode(unitsMapOf(query with "abc")).onlyLog().computingFeaturesBlocking()
    }
    val node = onlyLogged.finishedTree.await() as MLTree.SolitaryNode
    assertEquals(null to "abc", node.prediction to node.units[query])
  }

  @Test
  fun `three-level session predicts each leaf from the features of its path`() = runBlocking {
    val logger = RecordingLoggerProvider()
    val task = taskBuilder(listOf(setOf(query), setOf(candidate), setOf(word)), logger).build(platform)
    // The word level sees the units of every level above it.
    assertEquals(setOf(query, candidate), task.unitsSights[word])

    val predictions = task.mlSessionSuspend(executor()) {
      val root = topNodeBuilder.buildRoot(query with "q").computingFeatures()
      val child = root.buildChild(candidate with "cc").computingFeatures()
      // Each path sums q (1), cc (2) and the word: 1 + 2 + 3 = 6 and 1 + 2 + 1 = 4. The also block
      // adds an onlyLog leaf after both predictions, so the leaves come in the order 6, 4, null.
      listOf(child.predict(word with "www").computingFeatures(), child.predict(word with "w").computingFeatures())
        .also { child.onlyLog(word with "none").computingFeatures() }
    }

    assertEquals(listOf(1 + 2 + 3, 1 + 2 + 1), predictions)
    val leaves = ((logger.finishedTree.await() as MLTree.Root).children.single() as MLTree.Middle).children
    assertEquals(listOf(6, 4, null), leaves.map { (it as MLTree.Leaf).prediction })
  }

  @Test
  fun `only features that the model knows and the task does not ignore are computed`() {
    val (known, ignored, other) = listOf("known", "ignored", "other").map { FeatureDeclaration.int(it) }
    val computed = mutableListOf<String>()
    val provider = provider(query, known, ignored, other) { _, useful ->
      listOf(known, ignored, other).filter { useful.accept(it) }.onEach { computed += it.name }.map { it with 1 }
    }
    // The model drops other and the configurator ignores ignored, so the filter lets only known
    // through and the prediction is 1.
    val model = SumModel(mapOf(query to FeatureFilter { it != other }))
    val task = taskBuilder(listOf(setOf(query)), model = SumModelProvider(model))
      .build(TestPlatform(listOf(provider)), MLTaskConfigurator(ignoredFeatures = mapOf(query to FeatureFilter { it == ignored })))

    val prediction = task.mlSession(executor()) {
      topNodeBuilder.buildSolitaryNode(unitsMapOf(query with "q")).predict().computingFeaturesBlocking()
    }

    assertEquals(1, prediction)
    assertEquals(listOf("known"), computed)
  }

  @Test
  fun `a provider's undeclared, missing or redundant feature fails, an obsolete provider's is only logged`() {
    val extra = FeatureDeclaration.int("extra")
    fun predictWith(provider: FeatureProvider, model: SumModel = SumModel()) =
      taskBuilder(listOf(setOf(query)), model = SumModelProvider(model)).build(TestPlatform(listOf(provider))).mlSession(executor()) {
        topNodeBuilder.buildSolitaryNode(unitsMapOf(query with "q")).predict().computingFeaturesBlocking()
      }

    // A feature outside the declarations throws, and the message names it in
    // FeatureDeclaration.int("extra") form.
    val undeclared = assertThrows<IllegalArgumentException> { predictWith(provider(query, length) { _, _ -> listOf(length with 1, extra with 2) }) }
    assertTrue("FeatureDeclaration.int(\"extra\")" in undeclared.message!!)
    // A declared extra that is left out throws; declared nullable under the policy built as
    // (false, true), it may be left out and only length's 1 is summed.
    assertThrows<IllegalArgumentException> { predictWith(provider(query, length, extra) { _, _ -> listOf(length with 1) }) }
    val nullable = provider(query, length, extra.nullable(), policy = FeatureComputationPolicy(false, true)) { _, _ -> listOf(length with 1) }
    assertEquals(1, predictWith(nullable))
    // When the model knows only length, returning extra as well counts as redundant and throws.
    assertThrows<IllegalArgumentException> {
      predictWith(provider(query, length, extra) { _, _ -> listOf(length with 1, extra with 2) }, SumModel(mapOf(query to FeatureFilter { it == length })))
    }
    // An ObsoleteFeatureProvider declares only length yet returns extra too: nothing throws, both
    // are summed to 1 + 2 = 3, and the undeclared one is only logged.
    val obsolete = object : ObsoleteFeatureProvider(query) {
      override val requiredUnits = setOf<MLUnit<*>>()
      override val partialFeaturesDeclaration = listOf(length)
      override suspend fun computeFeatures(units: MLUnitsMap, usefulFeatures: FeatureFilter) = listOf(length with 1, extra with 2)
    }
    assertEquals(3, predictWith(obsolete))
    assertTrue(TestPlatform.logger.messages.any { "computed features that were not declared: [extra]" in it })
  }

  @Test
  fun `builders reject wrong units and calls on the wrong level`() {
    val oneLevel = taskBuilder(listOf(setOf(query))).build(platform)
    val twoLevels = taskBuilder(listOf(setOf(query), setOf(candidate))).build(platform)
    val threeLevels = taskBuilder(listOf(setOf(query), setOf(candidate), setOf(word))).build(platform)

    // A one-level task accepts only solitary nodes of its own unit and refuses a root.
    oneLevel.mlSession(executor()) {
      assertThrows<IllegalArgumentException> { topNodeBuilder.buildSolitaryNode(unitsMapOf(candidate with "c")) }
      assertThrows<IllegalArgumentException> { topNodeBuilder.buildRoot(query with "q") }
    }
    twoLevels.mlSession(executor()) {
      // A two-level task needs a root; its children sit on the lowest level, so predict takes only
      // candidate and buildChild throws IllegalAccessError.
      assertThrows<IllegalArgumentException> { topNodeBuilder.buildSolitaryNode(unitsMapOf(query with "q")) }
      val root = topNodeBuilder.buildRoot(query with "q").computingFeaturesBlocking()
      assertThrows<IllegalArgumentException> { root.predict(word with "w") }
      assertThrows<IllegalAccessError> { root.buildChild(candidate with "c") }
    }
    threeLevels.mlSession(executor()) {
      val root = topNodeBuilder.buildRoot(query with "q").computingFeaturesBlocking()
      // With three levels candidate is a middle level, so predicting it from the root is refused
      // with a message saying so.
      val notLowest = assertThrows<Exception> { root.predict(candidate with "c") }
      assertTrue("not the lowest level" in notLowest.message!!)
    }
  }
}
