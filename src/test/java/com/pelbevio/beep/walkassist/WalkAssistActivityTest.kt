/*
 * Takes WalkAssistActivity through a measured walk on Robolectric, using a shadow step-detector
 * sensor. Permissions are granted, the stride is set to 0.9 m, twelve steps fall between Line A
 * and Line B, and the estimate is returned. The result must reach both the activity's result
 * intent and SessionState.lastImuEstimateMetres. Destroying the activity must leave the sensor
 * manager with no listeners.
 */
package com.pelbevio.beep.walkassist

import android.Manifest
import android.app.Activity
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.data.SessionState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class WalkAssistActivityTest {

    @Test
    fun walkBetweenLinesReturnsStepsTimesStride() {
        val app = RuntimeEnvironment.getApplication()
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        val stepDetector = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR)
        // The sensor is added before the activity is set up, so the activity can find a step
        // detector when it starts.
        sensors.addSensor(stepDetector)

        val controller = Robolectric.buildActivity(WalkAssistActivity::class.java).setup()
        val activity = controller.get()
        // The activity asks for the permissions it lacks; the user grants them.
        val asked = shadowOf(activity).lastRequestedPermission.requestedPermissions.toList()
        assertTrue(asked.containsAll(listOf(Manifest.permission.CAMERA, Manifest.permission.ACTIVITY_RECOGNITION)))
        // Grants exactly the permissions the activity asked for.
        shadowOf(app).grantPermissions(*asked.toTypedArray())

        val ui = ComposeDriver(activity)
        assertTrue(ui.has("Using hardware step sensor"))
        // Stride slider to 0.9 m, then the walk: start, Line A, 12 steps, Line B.
        val slider = ui.nodes().first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        // The first node with a SetProgress action is taken as the stride slider; its action runs
        // on the UI thread with 0.9.
        activity.runOnUiThread { slider.config[SemanticsActions.SetProgress].action?.invoke(0.9f) }
        ui.click("Start walk")
        // The activity's estimator listens to the step detector once the walk has started.
        assertTrue(sensors.hasListener(activity.estimator!!, stepDetector))
        ui.click("Mark Line A")
        // Timestamps are i × 500,000,000 ns, so steps come every half second from 0 to 5.5 s.
        repeat(12) { i ->
            sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(floatArrayOf(1f))
                    .setTimestamp(i * 500_000_000L).build()
            )
        }
        ui.click("Mark Line B")
        // Steps after Line B no longer count.
        sensors.sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(stepDetector).setValues(floatArrayOf(1f)).build()
        )
        // settle lets the screen recompose before its text is read.
        ui.settle()
        assertTrue(ui.text(), ui.has("steps 12"))
        ui.click("Use this estimate")

        val result = shadowOf(activity)
        assertEquals(Activity.RESULT_OK, result.resultCode)
        assertTrue(activity.isFinishing)
        // NaN as the default makes a missing extra fail the check below.
        val metres = result.resultIntent.getDoubleExtra(WalkAssistActivity.EXTRA_IMU_METRES, Double.NaN)
        // 0.9f widened to a double is about 0.89999998, so 12 strides come to about 10.7999997,
        // inside 1e-4 of 10.8.
        assertEquals(12 * 0.9, metres, 1e-4)
        assertEquals(metres, SessionState.lastImuEstimateMetres!!, 1e-9)

        // The sensors are released when the activity goes.
        controller.pause().stop().destroy()
        assertTrue(sensors.listeners.isEmpty())
    }
}
