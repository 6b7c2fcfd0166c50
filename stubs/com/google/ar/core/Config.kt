// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/** Session settings. The stand-in finds only the horizontal floor whatever is set. */
class Config(@Suppress("UNUSED_PARAMETER") session: Session) {
    enum class PlaneFindingMode { HORIZONTAL }

    var planeFindingMode: PlaneFindingMode = PlaneFindingMode.HORIZONTAL
}
