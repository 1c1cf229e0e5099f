package com.jetbrains.ml.computation

import kotlin.time.Duration

/**
 * Where features missing from a moment's storage are computed.
 */
sealed class ComputationMode {
  /**
   * By the task executor, waiting at most [maxTimeout].
   */
  class Background(val maxTimeout: Duration) : ComputationMode()

  /**
   * Unlike Background, this mode carries no timeout.
   */
  data object ThisThread : ComputationMode()
}
