package com.jetbrains.ml

/**
 * One instance of an [MLUnit].
 */
data class MLUnitInstance<T>(val unit: MLUnit<T>, val value: T)
