/*
 * Merges consecutive tokens that lie inside the same regex match into one range.
 */
package ai.grazie.nlp.tokenizer.retokenizer

import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer

/**
 * Merges the tokens of [tokenizer] that one match of [pattern] covers into one token.
 */
open class PatternRetokenizer(
  private val pattern: Pattern,
  private val tokenizer: NonDestructiveTokenizer
) : NonDestructiveTokenizer {
  override fun tokenize(text: String): List<IntRange> {
    val matches = pattern.regex.findAll(text).map { it.range }.toList()
    val result = mutableListOf<IntRange>()
    var previousMatch: IntRange? = null
    for (token in tokenizer.tokenize(text)) {
      val match = matches.firstOrNull { token.first >= it.first && token.last <= it.last }
      // A token that straddles a match edge belongs to no match and stays separate. For example,
      // tokens 'a', '.', 'b' inside the match 'a.b' become one range, 0..2.
      if (match != null && match == previousMatch) result[result.lastIndex] = result.last().first..token.last
      else result += token
      previousMatch = match
    }
    return result
  }
}
