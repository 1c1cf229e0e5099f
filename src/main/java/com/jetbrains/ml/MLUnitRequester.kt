package com.jetbrains.ml

/**
 * Something that can work only when instances of [requiredUnits] are available.
 */
interface MLUnitRequester {
  /**
   * An empty set is fulfilled by any map, so fulfilledBy always keeps such a requester.
   */
  val requiredUnits: Set<MLUnit<*>>

  companion object {
    /**
     * The requesters whose required units are all present in [units].
     */
    fun <R : MLUnitRequester> fulfilledBy(requesters: List<R>, units: MLUnitsMap): List<R> =
      requesters.filter { requester -> requester.requiredUnits.all { it in units } }
  }
}
