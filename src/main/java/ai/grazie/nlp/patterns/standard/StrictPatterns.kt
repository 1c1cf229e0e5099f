package ai.grazie.nlp.patterns.standard

import ai.grazie.nlp.patterns.Pattern

/**
 * Patterns that find only spans of an exact format.
 */
object StrictPatterns {
  /**
   * Matches the 8-4-4-4-12 hex digit groups, in either case.
   */
  val isUUID = Pattern(Regex("""\b\p{XDigit}{8}-\p{XDigit}{4}-\p{XDigit}{4}-\p{XDigit}{4}-\p{XDigit}{12}\b"""))
}
