package com.jetbrains.ml.logs.schema

/**
 * A value of an [EventField].
 */
data class EventPair<T>(val field: EventField<T>, val data: T)
