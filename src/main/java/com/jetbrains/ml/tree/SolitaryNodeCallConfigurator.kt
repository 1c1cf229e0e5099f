package com.jetbrains.ml.tree

/**
 * Chooses whether a solitary node gets a prediction ([predict]) or is only logged ([onlyLog]).
 */
interface SolitaryNodeCallConfigurator<P, L> {
  /**
   * P and L are what each choice returns to the caller.
   */
  fun predict(): P

  fun onlyLog(): L
}
