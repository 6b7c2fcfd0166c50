// Stand-in of the phone's AR device (ARCore), for building and running the app where no AR hardware
// exists. Not the real library: it holds only the members the app calls. See Session.
package com.google.ar.core

import android.net.Uri

/** Where a session recording would go. The stand-in records nothing there. */
class RecordingConfig(@Suppress("UNUSED_PARAMETER") session: Session) {
    fun setMp4DatasetUri(@Suppress("UNUSED_PARAMETER") uri: Uri): RecordingConfig = this
}
