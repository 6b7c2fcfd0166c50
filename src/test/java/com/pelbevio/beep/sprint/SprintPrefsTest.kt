/*
 * Checks that SprintPrefs settings survive into a new instance and that saving normalises them. It
 * also checks that missing or unparseable stored values load as defaults.
 */
package com.pelbevio.beep.sprint

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SprintPrefsTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun savedSettingsLoadInANewInstanceNormalised() {
        SprintPrefs(app).save(SprintSettings(totalM = 30.0, splitMarksM = listOf(10.0, 20.0, 30.0), goDelaySec = 5))
        // A fresh instance must read back exactly what another instance saved.
        assertEquals(SprintSettings(30.0, listOf(10.0, 20.0, 30.0), 5), SprintPrefs(app).load())
        // Saving normalises: marks past the total dropped, the total appended, the delay held to 1..10 s.
        SprintPrefs(app).save(SprintSettings(totalM = 12.34, splitMarksM = listOf(20.0, 5.0), goDelaySec = 0))
        // Here 12.34 is stored as 12.3, mark 20 is dropped for lying past it, and 12.3 is appended
        // after 5. The delay of 0 is raised to 1.
        assertEquals(SprintSettings(12.3, listOf(5.0, 12.3), 1), SprintPrefs(app).load())
    }

    @Test
    fun badOrMissingStoredValuesFallBackToDefaults() {
        assertEquals(SprintSettings(), SprintPrefs(app).load())
        app.getSharedPreferences(SprintPrefs.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("sprint_total_m", "far").putString("sprint_split_marks", "x,y").putInt("sprint_go_delay_sec", 99)
            .commit()
        // The unparseable total and marks fall back to 10 m with marks 5 and 10, while the delay
        // of 99 is held to 10.
        assertEquals(SprintSettings(10.0, listOf(5.0, 10.0), 10), SprintPrefs(app).load())
    }
}
