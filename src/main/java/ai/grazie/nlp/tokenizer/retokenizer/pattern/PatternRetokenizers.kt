/*
 * Builds tokenizers that wrap a NonDestructiveTokenizer in PatternRetokenizer layers with one
 * pattern per layer: two fixed single-pattern classes, and a default chain built from the shared
 * pattern list.
 */
package ai.grazie.nlp.tokenizer.retokenizer.pattern

import ai.grazie.nlp.patterns.Pattern
import ai.grazie.nlp.patterns.standard.LikelyPatterns
import ai.grazie.nlp.patterns.standard.StrictPatterns
import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer
import ai.grazie.nlp.tokenizer.retokenizer.PatternRetokenizer

object PatternRetokenizers {

  class URL(tokenizer: NonDestructiveTokenizer) : PatternRetokenizer(LikelyPatterns.IsURL, tokenizer)
  class UUID(tokenizer: NonDestructiveTokenizer) : PatternRetokenizer(StrictPatterns.isUUID, tokenizer)

  /**
   * Order matters because default applies this list in reverse, so the first entry ends up as the
   * outermost wrapper.
   */
  val defaultIgnorePatterns: List<Pattern> = listOf(
    LikelyPatterns.IsURL,
    LikelyPatterns.IsAbbreviation,
    LikelyPatterns.IsEmail,
    LikelyPatterns.IsIPv4,
    StrictPatterns.isUUID,
    LikelyPatterns.IsOrdinalNumeral,
    LikelyPatterns.TicketName,
    LikelyPatterns.IsMention,
    LikelyPatterns.IsFilePath,
    LikelyPatterns.CommandLineOption,
    LikelyPatterns.ChainedName,
    LikelyPatterns.snakeKebabName(2),
    LikelyPatterns.IsCompositeInflection,
    LikelyPatterns.Chemical,
    LikelyPatterns.ChatTextEmoji,
    LikelyPatterns.GeneratedId,
    LikelyPatterns.IsIBAN,
    LikelyPatterns.IsCommitHash,
    LikelyPatterns.IsRebusAbbreviation,
    LikelyPatterns.IsGreekMetricCombination,
  )

  fun default(tokenizer: NonDestructiveTokenizer): NonDestructiveTokenizer {
    var result = tokenizer

    /**
     * Iterating in reverse wraps the last pattern first; for [A, B] the result is
     * PatternRetokenizer(A, PatternRetokenizer(B, tokenizer)).
     */
    for (pattern in defaultIgnorePatterns.reversed()) {
      result = PatternRetokenizer(pattern, result)
    }

    return result
  }
}
