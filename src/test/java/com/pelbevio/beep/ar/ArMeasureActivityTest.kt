package com.pelbevio.beep.ar

import android.Manifest
import android.app.Activity
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.startMeasure
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.tapCentre
import com.pelbevio.beep.ar.optiona.OptionAMeasureActivityTest.Companion.walk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ArMeasureActivityTest {

    @Test
    fun guidedMeasureReturnsTheDistanceOnceLineBIsMarked() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
        val a = Robolectric.buildActivity(ArMeasureActivity::class.java).setup().get()
        startMeasure(a, ComposeDriver(a))
        tapCentre(a)
        walk(a, 15f)
        tapCentre(a)

        assertEquals(Activity.RESULT_OK, shadowOf(a).resultCode)
        assertEquals(15.0, shadowOf(a).resultIntent.getDoubleExtra("ar_estimated_metres", 0.0), 1e-3)
    }
}
