package com.jetbrains.ml.platform

/**
 * The logger of the program that uses the ML API.
 */
interface SystemLogger {
  /**
   * Messages are lambdas so that their text need only be built when used.
   */
  fun debug(message: () -> String)
  fun warn(message: () -> String)
  fun error(throwable: Throwable)
}
