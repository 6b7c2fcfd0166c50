// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

/** Something the device tracks in the world (here only the floor [Plane]). */
interface Trackable {
    val trackingState: TrackingState
}
