/*
 * Tests SprintHomeScreen hosted in a plain ComponentActivity. Distance and split choices must
 * persist through SprintPrefs. Record run and Import video must start SprintCaptureActivity with
 * the right extras, and a saved last run must be summarised. Launched activities are read from
 * Robolectric's shadow instead of running, and picker results are delivered with receiveResult.
 */
package com.pelbevio.beep.sprint

import android.app.Activity
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.core.content.FileProvider
import com.pelbevio.beep.ComposeDriver
import com.pelbevio.beep.ui.theme.BeepTheme
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SprintHomeScreenTest {

    /**
     * Set by the onBrowseProtocols callback; JUnit makes a new instance for each test, so it
     * starts false every time.
     */
    private var browsed = false

    /**
     * before runs ahead of setContent, so files written there exist when the screen first
     * composes.
     */
    private fun open(before: (ComponentActivity) -> Unit = {}): Pair<ComponentActivity, ComposeDriver> {
        val a = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        before(a)
        a.setContent { BeepTheme { SprintHomeScreen(onBrowseProtocols = { browsed = true }) } }
        return a to ComposeDriver(a)
    }

    @Test
    fun distanceAndMarksAreSavedAndOutOfRangeCustomIsRefused() {
        val (a, ui) = open()
        // 150 lies outside 3 to 100, so it is refused and the stored total stays at the default
        // 10.0.
        ui.type("Custom metres", "150")
        ui.click("Use")
        assertTrue(ui.has("Enter a distance from 3 to 100 m"))
        assertEquals(10.0, SprintPrefs(a).load().totalM, 0.0)

        // With 20 m chosen, the "Split 5 m" press is expected to store marks 10 and 20.
        ui.click("20 m")
        ui.click("Split 5 m")
        val s = SprintPrefs(a).load()
        assertEquals(20.0, s.totalM, 0.0)
        assertEquals(listOf(10.0, 20.0), s.splitMarksM)
    }

    @Test
    fun recordStartsCaptureWithTheExtras() {
        val (a, ui) = open()
        ui.type("Tape metres", "10.02")
        ui.click("Record run")
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SprintCaptureActivity::class.java.name, i.component?.className)
        assertEquals(10.0, i.getDoubleExtra(SprintCaptureActivity.EXTRA_TOTAL_M, 0.0), 0.0)
        // The marks travel as a comma-joined string; with the default 10 m they are "5,10".
        assertEquals("5,10", i.getStringExtra(SprintCaptureActivity.EXTRA_MARKS))
        assertEquals(3, i.getIntExtra(SprintCaptureActivity.EXTRA_GO_DELAY, 0))
        // The tape distance passes through as typed, with no rounding, while EXTRA_TOTAL_M stays
        // 10.0.
        assertEquals(10.02, i.getDoubleExtra(SprintCaptureActivity.EXTRA_TAPE_M, 0.0), 0.0)
        assertFalse(i.hasExtra(SprintCaptureActivity.EXTRA_AR_M))
        // The default here is true, so reading false proves the extra was set to false.
        assertFalse(i.getBooleanExtra(SprintCaptureActivity.EXTRA_FRONT, true))

        ui.click("Browse protocols")
        assertTrue(browsed)
    }

    @Test
    fun importedVideoIsCopiedIntoTheSprintFolderAndOtherFilesAreRefused() {
        val (a, ui) = open()
        // The import looks up types from file extensions, so .mov must map to a video type and
        // .txt to text; without these mappings both would be unknown.
        shadowOf(MimeTypeMap.getSingleton()).apply {
            addExtensionMimeTypeMapping("mov", "video/quicktime")
            addExtensionMimeTypeMapping("txt", "text/plain")
        }
        // getUriForFile throws unless the folder is among the provider's shared paths, so the
        // files are placed under filesDir/evidence.
        val evidence = File(a.filesDir, "evidence").apply { mkdirs() }
        fun pick(name: String, bytes: ByteArray) {
            val f = File(evidence, name).apply { writeBytes(bytes) }
            ui.click("Import video")
            val picker = shadowOf(a).nextStartedActivityForResult
            assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
            val uri = FileProvider.getUriForFile(a, "com.pelbevio.beep.fileprovider", f)
            shadowOf(a).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(uri))
            var waits = 0
            // Polls until the "Importing video…" note is gone, at most 50 times, with each has()
            // settling the looper.
            while (ui.has("Importing video…") && waits++ < 50) Unit // the copy runs off the main thread
        }

        // Varying byte values, so the content comparison catches truncated or reordered copies.
        val video = ByteArray(2048) { it.toByte() }
        pick("Track Day.MOV", video)
        val i = shadowOf(a).nextStartedActivityForResult.intent
        assertEquals(SprintCaptureActivity::class.java.name, i.component?.className)
        val copied = File(i.getStringExtra(SprintCaptureActivity.EXTRA_IMPORT_PATH)!!)
        assertEquals(sprintDir(a), copied.parentFile)
        // The copy's name must end with the source name, its space turned into an underscore and
        // its extension lower-cased, after some prefix.
        assertTrue(copied.name, copied.name.endsWith("_Track_Day.mov"))
        assertTrue(video.contentEquals(copied.readBytes()))

        pick("notes.txt", "not a video".toByteArray())
        assertTrue(ui.has("That file could not be imported: it must be a readable video of at most 600 MB."))
        // A refused file must not launch capture.
        assertEquals(null, shadowOf(a).nextStartedActivityForResult)
    }

    @Test
    fun savedLastRunShowsItsSplitLine() {
        val (_, ui) = open { a ->
            val run = SprintRun(
                "r1", 0L, "1.0", 10.0, listOf(5.0, 10.0), 0L, StartSource.GO_CUE,
                listOf(
                    SprintCrossing(5.0, 1020L, CrossingSource.MANUAL_TAP, true),
                    SprintCrossing(10.0, 1830L, CrossingSource.MANUAL_TAP, true),
                ),
            )
            // The file is written through open's hook, before the screen composes, so the first
            // composition finds it.
            File(a.filesDir, "sprint").apply { mkdirs() }.resolve("last_run.json").writeText(run.toJson())
        }
        // Crossings at 1020 ms and 1830 ms after a start at 0 are shown as 1.02 s and 1.83 s.
        assertTrue(ui.text(), ui.has("5 m 1.02 s · 10 m 1.83 s"))
    }
}
