package com.jetbrains.ml.monitoring

import com.jetbrains.ml.model.MLModel
import com.jetbrains.ml.session.MLSessionInfo

/**
 * Listens to the sessions of an ML task.
 */
fun interface MLTaskListenerTyped<M : MLModel<P>, P> {
  /**
   * Returns the listener of the started session, or null when it needs none.
   */
  fun onSessionStarted(info: MLSessionInfo<M, P>): MLSessionListenerTyped<M, P>?
}
