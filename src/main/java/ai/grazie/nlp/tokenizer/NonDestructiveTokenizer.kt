package ai.grazie.nlp.tokenizer

/**
 * Splits a text into tokens that are ranges of it, in order, covering all of it: nothing is dropped or changed.
 */
fun interface NonDestructiveTokenizer {
  /**
   * Merged tokens span from a first range to a last range, so any gap between ranges would be
   * swallowed.
   */
  fun tokenize(text: String): List<IntRange>
}
