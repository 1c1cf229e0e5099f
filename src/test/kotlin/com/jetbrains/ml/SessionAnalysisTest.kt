/*
 * Tests the analysis that runs after a session on a two-level tree of query and candidate. Task
 * analysers and runtime session feedback fill the session's analysis. Tree analysers and runtime
 * per-unit feedback fill each node's analysis. The RecordingLoggerProvider futures report both,
 * each with its error. Feedback can be given by instance, by map or by a function of a node's
 * units. Missing feedback is awaited up to its timeout, and analysers are bounded by
 * maxAnalysisDuration.
 */
package com.jetbrains.ml

import com.jetbrains.ml.analysis.EventFieldsDeclarator
import com.jetbrains.ml.analysis.MLTaskAnalyserTyped
import com.jetbrains.ml.analysis.MLTreeAnalyserTyped
import com.jetbrains.ml.analysis.MLUnitFeedbackFieldTyped
import com.jetbrains.ml.logs.schema.EventField
import com.jetbrains.ml.logs.schema.EventPair
import com.jetbrains.ml.session.MLSession
import com.jetbrains.ml.session.MLSessionInfo
import com.jetbrains.ml.tree.MLTree
import com.jetbrains.ml.tree.computingFeaturesBlocking
import kotlinx.coroutines.delay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.util.concurrent.TimeoutException
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds

class SessionAnalysisTest {
  private val platform = TestPlatform(listOf(lengthProvider(query), lengthProvider(candidate)))
  private val leaves = EventField<Int>("leaves")
  private val unitName = EventField<String>("unit")
  private val note = EventField<String>("note")
  private val clicked = EventField<Boolean>("clicked")
  private val seen = EventField<String>("seen")
  private val logger = RecordingLoggerProvider()

  /**
   * Declares note as feedback that the session adds at run time through addSessionAnalysis.
   */
  private val sessionNotes = object : EventFieldsDeclarator {
    override val feedbackDeclaration = listOf(note)
  }
  /**
   * Feedback fields on the candidate level: clicked is given per instance, and seen is computed
   * from each node's units and instance.
   */
  private val clicks = MLUnitFeedbackFieldTyped<String, Boolean, SumModel, Int>(candidate, clicked)
  private val seenUnits = MLUnitFeedbackFieldTyped<String, String, SumModel, Int>(candidate, seen)

  private fun taskAnalyser(analyse: suspend (MLTree.ATopNode<SumModel, Int>?) -> List<EventPair<*>>) =
    object : MLTaskAnalyserTyped<SumModel, Int> {
      override suspend fun analyse(info: MLSessionInfo<SumModel, Int>, tree: MLTree.ATopNode<SumModel, Int>?) = analyse(tree)
    }

  /**
   * Expects a tree with a root and reports how many candidates were predicted under it.
   */
  private val countLeaves = taskAnalyser { tree -> listOf(leaves with ((tree as MLTree.Root).children.size)) }

  private fun treeAnalyser(analyse: (MLTree<SumModel, Int>) -> String) = object : MLTreeAnalyserTyped<SumModel, Int> {
    override suspend fun analyse(node: MLTree<SumModel, Int>, info: MLSessionInfo<SumModel, Int>) = listOf(unitName with analyse(node))
  }

  /**
   * Names the node's only unit, so query nodes give "query" and candidate nodes give "candidate".
   */
  private val nameUnit = treeAnalyser { node -> node.units.units.single().name }

  /**
   * Both levels run the same tree analyser, the feedback fields go on the candidate level and note
   * goes on the session.
   */
  private fun task(
    taskAnalyser: MLTaskAnalyserTyped<SumModel, Int> = countLeaves,
    treeAnalyser: MLTreeAnalyserTyped<SumModel, Int> = nameUnit,
    feedback: List<EventFieldsDeclarator> = listOf(clicks, seenUnits),
    maxAnalysisDuration: Duration = 5.seconds,
  ) = taskBuilder(listOf(setOf(query), setOf(candidate)), logger).build(platform, MLTaskConfigurator(
    taskAnalysers = listOf(taskAnalyser),
    treeAnalysers = mapOf(query to listOf(treeAnalyser), candidate to listOf(treeAnalyser)),
    maxAnalysisDuration = maxAnalysisDuration,
    runtimeSessionAnalysers = listOf(sessionNotes),
    runtimeTreeAnalysers = mapOf(candidate to feedback),
  ))

  private fun MLSession<SumModel, Int>.buildTree(vararg candidates: String) {
    val root = topNodeBuilder.buildRoot(query with "q").computingFeaturesBlocking()
    // Every candidate is predicted under the single root "q", so each one becomes a leaf.
    candidates.forEach { root.predict(candidate with it).computingFeaturesBlocking() }
  }

  @Test
  fun `listeners get the session's analysis and a tree whose nodes carry theirs`() {
    task().mlSession(executor()) {
      buildTree("a", "bb")
      clicks.feedback(this, "a", true)
      clicks.feedback(this, mapOf("bb" to false))
      // units.units prints as [candidate], so the leaf for "a" gets "[candidate]:a".
      seenUnits.feedback(this) { units, instance -> "${units.units}:$instance" }
      addSessionAnalysis(note with "hello")
    }

    assertSame(logger.rootBuilt.await(), logger.finishedTree.await())
    // The session analysis lists the task analyser's fields before the runtime ones.
    assertEquals(null to listOf(leaves with 2, note with "hello"), logger.analysis.await())
    val (error, root) = logger.analysedTree.await()
    assertNull(error)
    assertEquals(mapOf(query to listOf(unitName with "query")), root!!.analysis)
    // Each leaf lists its feedback in declaration order, then the tree analyser's field.
    assertEquals(
      listOf(
        mapOf(candidate to listOf(clicked with true, seen with "[candidate]:a", unitName with "candidate")),
        mapOf(candidate to listOf(clicked with false, seen with "[candidate]:bb", unitName with "candidate")),
      ),
      (root as MLTree.Root).children.map { it.analysis },
    )
  }

  @Test
  fun `a slow or failing analyser gives the listeners its error, and no tree gives neither`() {
    // The analyser sleeps 1 second against a 50 ms limit, so the listener gets a TimeoutException
    // naming the task and no analysis.
    task(taskAnalyser { delay(1.seconds); emptyList() }, maxAnalysisDuration = 50.milliseconds).mlSession(executor()) { buildTree("a") }
    val (timeout, analysis) = logger.analysis.await()
    assertTrue(timeout is TimeoutException && "task" in timeout.message!!)
    assertNull(analysis)

    // The logger field's futures have already completed, so each further case uses a fresh
    // provider.
    val failing = RecordingLoggerProvider()
    taskBuilder(listOf(setOf(query), setOf(candidate)), failing)
      .build(platform, MLTaskConfigurator(treeAnalysers = mapOf(candidate to listOf(treeAnalyser { error("broken") }))))
      .mlSession(executor()) { buildTree("a") }
    // A throwing tree analyser fails the whole tree analysis: the error arrives and the tree is
    // null.
    assertEquals("broken", failing.analysedTree.await().first!!.message)
    assertNull(failing.analysedTree.await().second)

    val noTree = RecordingLoggerProvider()
    // A session that builds nothing gives neither an error nor a tree.
    taskBuilder(listOf(setOf(query)), noTree).build(platform).mlSession(executor()) {}
    assertEquals(null to null, noTree.analysedTree.await())
  }

  @Test
  fun `missing feedback is waited for, then fails or is left out as the feedback says`() {
    val waiting = MLUnitFeedbackFieldTyped<String, Boolean, SumModel, Int>(candidate, clicked, 5.seconds)
    task(feedback = listOf(waiting)).mlSession(executor()) {
      buildTree("a")
      // The feedback arrives 100 ms later on another thread, after the session block has returned
      // but within the 5 s wait, so it appears in the analysis.
      thread { Thread.sleep(100); waiting.feedback(this, "a", true) }
    }
    val leaf = (logger.analysedTree.await().second as MLTree.Root).children.single()
    assertEquals(listOf(clicked with true, unitName with "candidate"), leaf.analysis[candidate])

    val throwing = MLUnitFeedbackFieldTyped<String, Boolean, SumModel, Int>(candidate, clicked, 50.milliseconds)
    // With no feedback and a 50 ms wait, the TimeoutException comes out of mlSession itself.
    assertThrows<TimeoutException> { task(feedback = listOf(throwing)).mlSession(executor()) { buildTree("a") } }

    val lenient = RecordingLoggerProvider()
    // With throwOnTimeout off the missing value is left out; this task configures no tree
    // analysers, so the leaf's list is empty.
    val tolerant = MLUnitFeedbackFieldTyped<String, Boolean, SumModel, Int>(candidate, clicked, 50.milliseconds, throwOnTimeout = false)
    taskBuilder(listOf(setOf(query), setOf(candidate)), lenient)
      .build(platform, MLTaskConfigurator(runtimeTreeAnalysers = mapOf(candidate to listOf(tolerant))))
      .mlSession(executor()) { buildTree("a") }
    assertEquals(mapOf(candidate to emptyList<EventPair<*>>()), (lenient.analysedTree.await().second as MLTree.Root).children.single().analysis)
  }
}
