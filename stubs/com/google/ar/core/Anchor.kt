// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/** A fixed point in the world: it keeps the pose it was created with. */
class Anchor internal constructor(val pose: Pose) {
    /** The stand-in keeps no list of anchors, so there is nothing to let go of. */
    fun detach() = Unit
}
