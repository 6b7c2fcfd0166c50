/*
 * Checks that the guided AR measure, launched from CertifyCourseScreen, hands its distance back.
 * The host activity records the launch intent, and the measure activity is built from that intent.
 * The measure is driven by OptionAMeasureActivityTest's companion helpers, and the result is fed
 * back to the host by hand.
 */
package com.pelbevio.beep.ar

import android.Manifest
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.startMeasure
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.tapCentre
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.walk
import com.pelbevio.beep.ui.CertifyCourseScreen
import com.pelbevio.beep.ui.theme.BeepTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArMeasureActivityTest {

    @Test
    fun guidedMeasureReturnsTheDistanceToCertifyOnceLineBIsMarked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { BeepTheme { CertifyCourseScreen(onSaved = {}, onBack = {}) } }
        val hostUi = ComposeDriver(host)
        hostUi.click("Start AR Measure (guided flow)")
        // Robolectric does not start the requested activity; the recorded intent is taken from the
        // shadow and used to build it below.
        val started = shadowOf(host).nextStartedActivityForResult

        val a = Robolectric.buildActivity(ArMeasureActivity::class.java, started.intent).setup().get()
        startMeasure(a, ComposeDriver(a))
        tapCentre(a)
        // The camera moves 15 m between the two centre taps, so the returned distance between the
        // marks should be 15.
        walk(a, 15f)
        tapCentre(a)

        val result = shadowOf(a)
        assertEquals(15.0, result.resultIntent.getDoubleExtra("ar_estimated_metres", 0.0), 1e-3)
        // Robolectric does not route results between activities, so the measure's result code and
        // intent are delivered to the host here.
        shadowOf(host).receiveResult(started.intent, result.resultCode, result.resultIntent)
        assertTrue(hostUi.has("AR / Option A estimate: 15.00 m"))
    }
}
