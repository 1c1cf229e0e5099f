/*
 * Checks the AsyncHyperlinkFilter contract with a filter built in place. Its apply reads the line,
 * finds http(s) links on a background future and reports each one as a start offset and an
 * exclusive end offset. A line that reads as null yields no future.
 */
package com.jediterm.terminal.model.hyperlinks

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import java.util.concurrent.CompletableFuture

class AsyncHyperlinkFilterTest {
  /** Answers the http(s) links of a line, or null for a line it can't read. */
  private val filter = object : AsyncHyperlinkFilter {
    override fun apply(lineInfo: AsyncHyperlinkFilter.LineInfo): CompletableFuture<LinkResult>? {
      val line = lineInfo.getLine() ?: return null
      return CompletableFuture.supplyAsync {
        LinkResult(Regex("""https?://\S+""").findAll(line).map { LinkResultItem(it.range.first, it.range.last + 1) }.toList())
      }
    }
  }

  private fun lineInfo(line: String?) = object : AsyncHyperlinkFilter.LineInfo {
    override fun getLine() = line
  }

  @Test
  fun `a filter answers the links of a line with their offsets`() {
    val result = filter.apply(lineInfo("see https://a.org and http://b.net"))!!.get()

    assertEquals(listOf(LinkResultItem(4, 17), LinkResultItem(22, 34)), result.items)
    assertNull(filter.apply(lineInfo(null)))
  }
}
