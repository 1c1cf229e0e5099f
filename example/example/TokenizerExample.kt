/*
 * Splits a sentence into tokens, passes them through PatternRetokenizers.default, and prints each
 * non-blank token.
 */
package example

import ai.grazie.nlp.tokenizer.NonDestructiveTokenizer
import ai.grazie.nlp.tokenizer.retokenizer.pattern.PatternRetokenizers

/** Tokenizes the sentence given on the command line, or a built-in one. */
fun main(args: Array<String>) {
  val text = args.joinToString(" ").ifBlank {
    "Mail bob@example.com about ABC-123, see https://example.com/docs?page=2 and run build.sh --verbose :)"
  }
  // The alternatives cover every character, so the ranges tile the whole text as
  // NonDestructiveTokenizer requires.
  val words = NonDestructiveTokenizer { Regex("""\w+|\s+|[^\w\s]""").findAll(it).map { match -> match.range }.toList() }
  PatternRetokenizers.default(words).tokenize(text)
    .map { text.substring(it) }
    .filter { it.isNotBlank() }
    .forEach(::println)
}
