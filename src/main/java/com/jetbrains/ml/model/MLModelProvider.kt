package com.jetbrains.ml.model

import com.jetbrains.ml.MLUnitsMap
import com.jetbrains.ml.session.MLSession

/**
 * Gives the model of each ML session.
 */
interface MLModelProvider<M : MLModel<P>, P> {
  /**
   * Called once, when the task is first activated.
   */
  fun prepare()

  /**
   * Unlike prepare, this is called for each session with that session's root units.
   */
  fun provideModel(session: MLSession<M, P>, rootUnits: MLUnitsMap, rootContext: Any?): M
}
