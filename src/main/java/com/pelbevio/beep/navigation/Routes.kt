/*
 * String names for the app's navigation destinations, kept in one object so screens share them.
 */
package com.pelbevio.beep.navigation

object Routes {
    const val HOME = "home"
    const val ROOM = "room"
    const val RUN = "run"
    const val RESULT = "result"
    const val CERTIFY = "certify"
    const val PROTOCOL = "protocol"
    const val SPRINT = "sprint"
}
