package com.jetbrains.ml.logs.schema

/**
 * A named field of the analysis that is logged with a session.
 */
open class EventField<T>(val name: String) {
  infix fun with(value: T): EventPair<T> = EventPair(this, value)

  /**
   * Only the name is printed. Equality is by identity, since equals is not overridden.
   */
  override fun toString(): String = name
}
