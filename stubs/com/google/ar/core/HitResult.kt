// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/** Where a screen ray met a [trackable]; [hitPose]'s +Y is the surface normal. */
class HitResult internal constructor(val hitPose: Pose, val trackable: Trackable) {
    fun createAnchor(): Anchor = Anchor(hitPose)
}
