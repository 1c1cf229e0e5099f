package com.jetbrains.ml.analysis

import com.jetbrains.ml.logs.schema.EventField

/**
 * A runtime analyser: it declares the fields that are given to a session or to its nodes while the session runs.
 */
interface EventFieldsDeclarator {
  /**
   * MLUnitFeedbackTyped fulfils this with its abstract feedbackDeclaration.
   */
  val feedbackDeclaration: List<EventField<*>>
}
