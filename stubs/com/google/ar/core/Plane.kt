// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/** The floor: a horizontal, upward-facing plane of unbounded extent at [centerPose]'s height. */
class Plane internal constructor(val centerPose: Pose) : Trackable {
    enum class Type { HORIZONTAL_UPWARD_FACING }

    val type: Type = Type.HORIZONTAL_UPWARD_FACING

    override val trackingState: TrackingState = TrackingState.TRACKING
}
