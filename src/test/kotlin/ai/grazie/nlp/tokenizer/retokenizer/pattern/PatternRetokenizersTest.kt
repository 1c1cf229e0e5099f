/*
 * Tests the pattern retokenizers over a simple regex tokenizer. The default retokenizer must merge
 * each special span of a sample text into one token and keep every character. Each listed
 * pattern's regex must match all of its examples in full and find nothing inside a set of ordinary
 * words.
 */
package ai.grazie.nlp.tokenizer.retokenizer.pattern

import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.patterns.standard.StrictPatterns
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class PatternRetokenizersTest {
  /** Words, runs of white space, and each other character alone. */
  private val words = NonDestructiveTokenizer { text -> Regex("""\w+|\s+|[^\w\s]""").findAll(text).map { it.range }.toList() }

  /**
   * Maps each token range back to its substring, so the assertions compare text rather than
   * ranges.
   */
  private fun NonDestructiveTokenizer.texts(text: String) = tokenize(text).map { text.substring(it) }

  @Test
  fun `default keeps each span one token and the text unchanged`() {
    val text = "Mail bob@example.com, see https://example.com/a-b?x=1 or id 123e4567-e89b-12d3-a456-426614174000 on 10.0.0.1 for ABC-123."

    val tokens = PatternRetokenizers.default(words).texts(text)

    // Retokenizing must neither drop nor duplicate any character of the input.
    assertEquals(text, tokens.joinToString(""))
    // Blank tokens are filtered out, so the expected list names only words, punctuation and merged
    // spans.
    assertEquals(
      listOf("Mail", "bob@example.com", ",", "see", "https://example.com/a-b?x=1", "or", "id",
        "123e4567-e89b-12d3-a456-426614174000", "on", "10.0.0.1", "for", "ABC-123", "."),
      tokens.filter { it.isNotBlank() },
    )
    // The URL retokenizer alone merges the URL but leaves the hyphenated word as three tokens,
    // because the hyphen is a single-character token of the base tokenizer.
    assertEquals(listOf("https://a.org", " ", "x", "-", "y"), PatternRetokenizers.URL(words).texts("https://a.org x-y"))
  }

  @Test
  fun `each pattern finds its kind of span and no ordinary word`() {
    val spans = mapOf(
      LikelyPatterns.IsURL to listOf("https://example.com/a?b=c", "www.example.org"),
      LikelyPatterns.IsAbbreviation to listOf("e.g.", "U.S.A."),
      LikelyPatterns.IsEmail to listOf("bob.smith+tag@mail.example.com"),
      LikelyPatterns.IsIPv4 to listOf("10.0.0.255"),
      StrictPatterns.isUUID to listOf("123e4567-e89b-12d3-a456-426614174000"),
      LikelyPatterns.IsOrdinalNumeral to listOf("21st", "3rd", "112th"),
      LikelyPatterns.TicketName to listOf("PROJ-4521"),
      LikelyPatterns.IsMention to listOf("@alice"),
      LikelyPatterns.IsFilePath to listOf("/usr/local/bin", "~/docs/notes.txt", """C:\Users\me\file.txt"""),
      LikelyPatterns.CommandLineOption to listOf("--verbose", "-x", "--level=3"),
      LikelyPatterns.ChainedName to listOf("java.util.List", "obj.method()"),
      LikelyPatterns.snakeKebabName(2) to listOf("snake_case", "kebab-case-name"),
      LikelyPatterns.IsCompositeInflection to listOf("URLs", "PR's", "1990s"),
      LikelyPatterns.Chemical to listOf("H2O", "C6H12O6"),
      LikelyPatterns.ChatTextEmoji to listOf(":)", ";-P", "<3", ":smile:"),
      LikelyPatterns.GeneratedId to listOf("a8f3k2j9x0q7z"),
      LikelyPatterns.IsIBAN to listOf("DE89 3704 0044 0532 0130 00", "GB29NWBK60161331926819"),
      LikelyPatterns.IsCommitHash to listOf("a1b2c3d", "3f786850e387550fdab836ed7e6dc881de23001b"),
      LikelyPatterns.IsRebusAbbreviation to listOf("B2B", "4U", "l8r"),
      LikelyPatterns.IsGreekMetricCombination to listOf("5μm", "kΩ"),
    )
    // Each of these words must give no match for any pattern, including a word made only of
    // hexadecimal letters and the single letter I.
    val ordinary = listOf("hello", "Running", "table", "The", "deadbeef", "I", "well")

    for ((pattern, examples) in spans) {
      // matches requires the whole example to be one match, while the ordinary words are checked
      // with containsMatchIn, so any partial hit fails.
      examples.forEach { assertTrue(pattern.regex.matches(it), "${pattern.regex} should match $it") }
      ordinary.forEach { assertTrue(!pattern.regex.containsMatchIn(it), "${pattern.regex} should not match $it") }
    }
    // The same name that snakeKebabName(2) must match gives no match at all with 3, so the
    // argument changes what the pattern accepts.
    assertEquals(null, LikelyPatterns.snakeKebabName(3).regex.find("snake_case"))
  }
}
