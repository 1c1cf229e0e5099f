package com.jetbrains.ml.session

import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.logs.schema.EventPair

/**
 * The per-unit analysis of one tree node, as it is being collected.
 */
internal fun newTreeUnitMap(node: Any?): MutableMap<MLUnit<*>, MutableList<EventPair<*>>> = mutableMapOf()

/**
 * The fields of one unit of one tree node, as they are being collected.
 */
internal fun newUnitFieldList(unit: MLUnit<*>): MutableList<EventPair<*>> = mutableListOf()
