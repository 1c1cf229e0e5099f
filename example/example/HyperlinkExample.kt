/*
 * Finds http and https links in a terminal line and prints each one. The filter scans the line off
 * the calling thread, and main blocks on the resulting future.
 */
package example

import com.jediterm.terminal.model.hyperlinks.AsyncHyperlinkFilter
import com.jediterm.terminal.model.hyperlinks.LinkResult
import com.jediterm.terminal.model.hyperlinks.LinkResultItem
import java.util.concurrent.CompletableFuture

/** Finds the http(s) links of a terminal line. */
object HttpLinkFilter : AsyncHyperlinkFilter {
  override fun apply(lineInfo: AsyncHyperlinkFilter.LineInfo): CompletableFuture<LinkResult>? {
    val line = lineInfo.getLine() ?: return null
    return CompletableFuture.supplyAsync {
      // The last character may not be punctuation, so the ';' after the first link is left out of
      // it. range.last + 1 turns the inclusive match end into the exclusive endOffset, and the
      // first link starts at offset 11.
      LinkResult(Regex("""https?://[^\s"'<>]*[^\s"'<>.,;:!?)]""").findAll(line).map { LinkResultItem(it.range.first, it.range.last + 1) }.toList())
    }
  }
}

fun main() {
  val line = "Downloaded https://repo.example.org/lib.jar; docs at http://docs.example.org"
  val links = HttpLinkFilter.apply(object : AsyncHyperlinkFilter.LineInfo {
    override fun getLine() = line
  })!!.get()
  println(line)
  links.items.forEach { println("link at ${it.startOffset}..${it.endOffset}: ${line.substring(it.startOffset, it.endOffset)}") }
}
