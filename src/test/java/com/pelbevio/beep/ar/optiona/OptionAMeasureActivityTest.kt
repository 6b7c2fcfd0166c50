/*
 * Tests the Option A measure activity without a GL thread. The test calls the renderer's surface
 * and frame callbacks itself, sends touch events to the GLSurfaceView and moves the session's
 * camera pose. Taps and tracking changes take effect through frames, so each step that changes
 * state is followed by onDrawFrame. The companion helpers are shared with ArMeasureActivityTest.
 * The tests cover the full flow from Certify with saving and returned extras, the entry from Home,
 * and tracking loss.
 */
package com.pelbevio.beep.ar.optiona

import android.Manifest
import android.app.Activity
import android.opengl.GLSurfaceView
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.google.ar.core.Pose
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.ui.CertifyCourseScreen
import com.pelbevio.beep.ui.HomeScreen
import com.pelbevio.beep.ui.theme.BeepTheme
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Drives an AR measure on the stand-in device: the test is the GL host, the user and the walker. */
@RunWith(RobolectricTestRunner::class)
class OptionAMeasureActivityTest {

    /**
     * Runs before each test, so every activity built here finds the camera permission granted.
     */
    @Before
    fun grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun measureStartedFromCertifySavesTheTrialAndReturnsIt() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { BeepTheme { CertifyCourseScreen(onSaved = {}, onBack = {}) } }
        val hostUi = ComposeDriver(host)
        hostUi.click("Start Option A")
        val started = shadowOf(host).nextStartedActivityForResult
        assertEquals(OptionAMeasureActivity::class.java.name, started.intent.component?.className)

        // Building from the recorded intent carries over whatever extras CertifyCourseScreen put
        // on it.
        val a = Robolectric.buildActivity(OptionAMeasureActivity::class.java, started.intent).setup().get()
        val ui = ComposeDriver(a)
        // With a 20 m tape and a 20 m walk, the error is about 0, so the pass-bar flag asserted
        // below should be true.
        ui.type("Tape metres", "20")
        startMeasure(a, ui)
        assertTrue(ui.has("tap the floor at Line A"))
        tapCentre(a)
        walk(a, 20f)
        assertTrue(ui.has("place a marker here"))
        tapCentre(a)
        assertTrue(ui.has("A–B: 20.00 m"))
        ui.click("lock yellow line")
        // A frame runs between locking and arming, as the render loop would do on a device.
        a.renderer.onDrawFrame(null)
        ui.click("Arm park recording")
        assertTrue(ui.has("Armed · recording"))
        ui.click("Stop recording")
        // No video file is produced here, so the saved trial must report videoCaptured as false.
        assertTrue(ui.has("No park video was recorded"))
        ui.click("Save trial")
        ui.click("Done")

        val result = shadowOf(a)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        val data = result.resultIntent
        assertEquals(20.0, data.getDoubleExtra("ar_estimated_metres", 0.0), 1e-3)
        assertEquals(20.0, data.getDoubleExtra("tape_metres", 0.0), 1e-9)
        assertTrue(data.getBooleanExtra("within_pass_bar", false))
        // trial_json_path names a file the activity wrote; its arMetres must agree with the
        // returned extra.
        val trial = JSONObject(File(data.getStringExtra("trial_json_path")!!).readText())
        assertEquals(20.0, trial.getDouble("arMetres"), 1e-3)
        assertFalse(trial.getBoolean("videoCaptured"))
        // The index's last row is taken as the newest appended trial; it must name the same
        // trialId and JSON path.
        val rows = JSONObject(File(a.filesDir, "optiona/trial_index.json").readText()).getJSONArray("trials")
        val row = rows.getJSONObject(rows.length() - 1)
        assertEquals(trial.getString("trialId"), row.getString("trialId"))
        assertEquals(data.getStringExtra("trial_json_path"), row.getString("trialJsonPath"))

        // Once the host receives the result, it must show the AR distance, the pass bar and the
        // saved-trial note.
        shadowOf(host).receiveResult(started.intent, result.resultCode, data)
        assertTrue(hostUi.has("App-Measured: 20.00 m AR"))
        assertTrue(hostUi.has("Pass bar (≤0.20 m): yes"))
        assertTrue(hostUi.has("Saved: trial JSON"))
    }

    @Test
    fun homeScreenStartsTheMeasure() {
        val host = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        host.setContent { BeepTheme { HomeScreen(onCertifyCourse = {}, onStartRoom = {}) } }
        ComposeDriver(host).click("Start continuous AR measure")
        assertEquals(OptionAMeasureActivity::class.java.name, shadowOf(host).nextStartedActivity.component?.className)
    }

    @Test
    fun trackingLostPastTheTimeoutLeadsToTheRemeasure() {
        val a = Robolectric.buildActivity(OptionAMeasureActivity::class.java).setup().get()
        val ui = ComposeDriver(a)
        startMeasure(a, ui)
        tapCentre(a)
        // Tracking is turned off after line A is marked, so the loss happens mid-measure.
        val session = a.session!!
        session.tracking = false
        a.renderer.onDrawFrame(null)
        // Settling 500 ms short of TRACKING_LOSS_TIMEOUT_MS must still read as limited; the next
        // 500 ms reach the timeout and must read as lost. A frame is drawn after each wait so the
        // status is recomputed.
        ui.settle(OptionAMath.TRACKING_LOSS_TIMEOUT_MS - 500)
        a.renderer.onDrawFrame(null)
        assertTrue(ui.has("Tracking limited"))
        ui.settle(500)
        a.renderer.onDrawFrame(null)
        assertTrue(ui.has("Tracking lost"))
        ui.click("Re-measure")
        // Tracking is restored after Re-measure, so the next frame can return to the line A step.
        session.tracking = true
        a.renderer.onDrawFrame(null)
        assertTrue(ui.has("tap the floor at Line A"))
    }

    companion object {
        /**
         * Depth-first search of the view tree; the !! fails the test when no GLSurfaceView is
         * present.
         */
        fun arView(a: Activity): GLSurfaceView = find(a.window.decorView)!!

        private fun find(v: View): GLSurfaceView? = when (v) {
            is GLSurfaceView -> v
            is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it)) }
            else -> null
        }

        /** Starts the measure and brings up the AR view as its GL host would; the floor is found. */
        fun startMeasure(a: OptionAMeasureActivity, ui: ComposeDriver) {
            // The button is pressed only when it is shown, so screens that open the AR view
            // without it also work.
            if (ui.has("Start AR measure")) ui.click("Start AR measure")
            ui.settle()
            val view = arView(a)
            // Called in the order a GL thread would use: created, then changed with the view's own
            // size, then a first frame. The GL arguments are null.
            a.renderer.onSurfaceCreated(null, null)
            a.renderer.onSurfaceChanged(null, view.width, view.height)
            a.renderer.onDrawFrame(null)
        }

        /** The user taps the floor at the screen centre; the next frame handles it. */
        fun tapCentre(a: OptionAMeasureActivity) {
            val view = arView(a)
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
                // A down and an up event at the view's centre, both at time 0 with no meta state.
                view.dispatchTouchEvent(MotionEvent.obtain(0L, 0L, action, view.width / 2f, view.height / 2f, 0))
            }
            a.renderer.onDrawFrame(null)
        }

        /** The walker carries the phone [metres] along the floor, frames running meanwhile. */
        fun walk(a: OptionAMeasureActivity, metres: Float) {
            val session = a.session!!
            // The translation is composed on the left, so it acts in world space: the camera moves
            // metres along world −z from wherever it was. For example, walking 20 from the origin
            // ends at z = −20.
            session.cameraPose = Pose.makeTranslation(0f, 0f, -metres).compose(session.cameraPose)
            // Several frames run so the activity sees the new pose before the next assertion or
            // tap.
            repeat(15) { a.renderer.onDrawFrame(null) }
        }
    }
}
