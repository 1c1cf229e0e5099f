package com.jetbrains.ml.logs

import com.jetbrains.ml.FeatureDeclaration
import com.jetbrains.ml.MLUnit
import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.monitoring.MLTaskListenerTyped

/**
 * Gives the listener that logs the sessions of a task.
 */
fun interface MLSessionLoggerProvider<P> {
  /**
   * @param featuresDeclaration the task's schema: per level, the features declared for each unit.
   */
  fun createTaskListener(featuresDeclaration: List<Map<MLUnit<*>, List<FeatureDeclaration<*>>>>): MLTaskListenerTyped<MLModel<P>, P>
}
