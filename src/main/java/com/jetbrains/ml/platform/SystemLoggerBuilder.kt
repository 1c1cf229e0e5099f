package com.jetbrains.ml.platform

/**
 * Gives the [SystemLogger] of a class; the program that uses the ML API hands it in.
 */
fun interface SystemLoggerBuilder {
  /**
   * Called once per class, e.g. with a feature provider's class.
   */
  fun build(clazz: Class<*>): SystemLogger
}
