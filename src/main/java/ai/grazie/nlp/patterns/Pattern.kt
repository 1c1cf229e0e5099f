package ai.grazie.nlp.patterns

/**
 * A kind of span of text, found by [regex].
 */
open class Pattern(val regex: Regex)
