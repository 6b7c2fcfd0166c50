// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core.exceptions

/** Thrown when a frame has no camera image; on the stand-in that is every frame. */
class NotYetAvailableException(message: String) : Exception(message)
