/*
 * Holds regexes for span kinds such as URLs, emails, IPv4 addresses, file paths, command-line
 * options and commit hashes, each wrapped in a Pattern. A PatternRetokenizer can use one of them
 * to merge the tokens that a match covers. The patterns are independent, and their matches may
 * overlap.
 */
package ai.grazie.nlp.patterns.standard

import ai.grazie.nlp.patterns.Pattern

/**
 * Patterns that find spans which most likely are of the kind their names say.
 */
object LikelyPatterns {
  /**
   * The final character class keeps trailing punctuation such as '.' or ')' out of the URL.
   */
  val IsURL = Pattern(Regex("""\b(?:(?:https?|ftp)://|www\.)[^\s<>"]*[^\s<>".,;:!?')\]]"""))
  val IsAbbreviation = Pattern(Regex("""(?<![\p{L}.])(?:\p{L}\.){2,}"""))
  val IsEmail = Pattern(Regex("""\b[\w.+-]+@[\w-]+(?:\.[\w-]+)*\.\p{L}{2,}\b"""))
  /**
   * Each octet alternative allows only 0 through 255, so a final 256 makes the whole address fail.
   */
  val IsIPv4 = Pattern(Regex("""\b(?:(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(?:25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\b"""))
  val IsOrdinalNumeral = Pattern(Regex("""\b\d*(?:1[1-3]th|1st|2nd|3rd|[04-9]th)\b"""))
  val TicketName = Pattern(Regex("""\b[A-Z][A-Z\d]+-\d+\b"""))
  val IsMention = Pattern(Regex("""(?<![\w@.])@\w+(?:[.-]\w+)*"""))
  val IsFilePath = Pattern(Regex("""(?<![\w/])(?:~|\.{1,2})?(?:/[\w.-]+){2,}/?|\b[A-Za-z]:\\(?:[\w.-]+\\)*[\w.-]+"""))
  val CommandLineOption = Pattern(Regex("""(?<![\w-])--?[A-Za-z][\w-]*(?:=\S+)?"""))
  val ChainedName = Pattern(Regex("""\b[A-Za-z_]\w*(?:\.[A-Za-z_]\w*)+(?:\(\))?"""))
  val IsCompositeInflection = Pattern(Regex("""\b(?:[A-Z]{2,}|\d+)['’]?(?:s|es|ed|d|ing)\b"""))
  /**
   * The lookahead requires a digit, so 'NaCl' is left out while 'H2O' matches as H2 followed by O.
   */
  val Chemical = Pattern(Regex("""\b(?=[A-Za-z]*\d)(?:[A-Z][a-z]?\d*){2,}\b"""))
  val ChatTextEmoji = Pattern(Regex("""(?<!\S)(?:[:;=]['-]?[()\[\]DPpOo3|/\\*]+|<3|:[a-z\d_+-]+:)(?!\S)"""))
  val GeneratedId = Pattern(Regex("""\b(?=[A-Za-z]*\d)(?=\d*[A-Za-z])[A-Za-z\d]{12,}\b"""))
  val IsIBAN = Pattern(Regex("""\b[A-Z]{2}\d{2}(?: ?[A-Z\d]{4}){2,7}(?: ?[A-Z\d]{1,3})?\b"""))
  val IsCommitHash = Pattern(Regex("""\b(?=[a-f\d]*[a-f])(?=[a-f\d]*\d)[a-f\d]{7,40}\b"""))
  val IsRebusAbbreviation = Pattern(Regex("""\b(?:[A-Za-z]{1,3}[248][A-Za-z]{1,3}|[248][A-Za-z]{1,2})\b"""))
  val IsGreekMetricCombination = Pattern(Regex("""(?<![\p{L}\d])\d*(?:[kMGmnpμµ]?Ω|[μµ][mgsLlAVWFH])(?!\p{L})"""))

  /**
   * Names of at least [n] parts joined by '_' or '-', such as snake_case_name or kebab-name.
   */
  fun snakeKebabName(n: Int) = Pattern(Regex("""\b[A-Za-z\d]+(?:[_-][A-Za-z\d]+){${n - 1},}\b"""))
}
