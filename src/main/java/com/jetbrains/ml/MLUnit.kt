package com.jetbrains.ml

/**
 * A kind of object that an ML task reasons about (a query, a candidate, ...). Units are compared by identity.
 */
open class MLUnit<T>(val name: String) {
  /**
   * Pairs this unit with one of its instances.
   */
  infix fun with(instance: T): MLUnitInstance<T> = MLUnitInstance(this, instance)

  /**
   * equals is not overridden, so two units with the same name are still different units.
   */
  override fun toString(): String = name
}
