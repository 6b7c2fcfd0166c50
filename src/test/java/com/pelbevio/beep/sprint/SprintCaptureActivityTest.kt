/*
 * Tests SprintCaptureActivity on an imported clip being reviewed, on the automatic start check,
 * and on recording without a camera. Nothing decodes the dummy clip bytes. Instead, metadata and
 * frames are registered on ShadowMediaMetadataRetriever keyed by file path, and media info is
 * registered on ShadowMediaPlayer. The VideoView's prepared callback is fired by hand. Saved
 * output is read back as JSON from sprintDir.
 */
package com.pelbevio.beep.sprint

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE
import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT
import android.media.MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
import android.media.MediaPlayer
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.VideoView
import com.pelbevio.beep.ComposeDriver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SprintCaptureActivityTest {

    private val app = RuntimeEnvironment.getApplication()

    /** Animations off, as a phone can set them: the flag strip's endless pulse then asks for no frames. */
    @Before
    fun animationsOff() {
        Settings.Global.putFloat(app.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 0f)
    }

    /** An imported clip file, with the metadata the host's retriever gives for it. */
    private fun clip(durationMs: Int, w: Int, h: Int): File {
        // The file only has to exist; all its metadata comes from the shadow below.
        val f = File(sprintDir(app), "clip.mp4").apply { writeBytes(ByteArray(16)) }
        // The 30 fps frame rate is what makes each "+10 frames" step 333 ms.
        mapOf(METADATA_KEY_VIDEO_WIDTH to "$w", METADATA_KEY_VIDEO_HEIGHT to "$h",
            METADATA_KEY_DURATION to "$durationMs", METADATA_KEY_CAPTURE_FRAMERATE to "30")
            .forEach { (k, v) -> ShadowMediaMetadataRetriever.addMetadata(f.path, k, v) }
        return f
    }

    /** The activity reviewing [f] on a 10 m course with a 5 m mark. */
    private fun review(f: File): Pair<SprintCaptureActivity, ComposeDriver> {
        val intent = Intent(app, SprintCaptureActivity::class.java)
            .putExtra(SprintCaptureActivity.EXTRA_IMPORT_PATH, f.path)
            .putExtra(SprintCaptureActivity.EXTRA_TOTAL_M, 10.0)
            .putExtra(SprintCaptureActivity.EXTRA_MARKS, "5")
        val a = Robolectric.buildActivity(SprintCaptureActivity::class.java, intent).setup().get()
        return a to ComposeDriver(a)
    }

    /**
     * Depth-first search for the first VideoView in the tree, or null when there is none.
     */
    private fun videoView(v: View): VideoView? = v as? VideoView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { videoView(g.getChildAt(it)) } }

    @Test
    fun importedClipIsReviewedSavedAndOpenedAgain() {
        val f = clip(4000, 1280, 720)
        // MediaInfo takes the duration, 4000 ms, and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.path), ShadowMediaPlayer.MediaInfo(4000, 0))
        val (a, ui) = review(f)
        ui.settle()
        val player = MediaPlayer().apply { setDataSource(f.path); prepare() }
        // The VideoView's prepared listener gets a player already prepared on the same path, so
        // the screen treats the clip as ready to scrub.
        shadowOf(videoView(a.window.decorView)!!).onPreparedListener.onPrepared(player)

        // 10 frames at 30 fps are 333 ms: START at 333 ms, 5 m at 1332 ms, 10 m at 2331 ms.
        ui.click("+10 frames"); ui.clickNth("Set here", 0)
        // clickNth counts the exact "Set here" nodes in screen order. Each later one is set 30
        // frames (999 ms) after the previous one.
        repeat(3) { ui.click("+10 frames") }; ui.clickNth("Set here", 1)
        repeat(3) { ui.click("+10 frames") }; ui.clickNth("Set here", 2)
        ui.click("Save run")

        val dir = sprintDir(a)
        val lastText = File(dir, "last_run.json").readText()
        val run = JSONObject(lastText)
        // last_run.json must be byte-identical to the per-run file named by its runId.
        assertEquals(lastText, File(dir, "${run.getString("runId")}.json").readText())
        assertEquals(333, run.getLong("startVideoMs"))
        assertEquals("video_scrub", run.getString("startSource"))
        assertTrue(run.getBoolean("reviewedByPerson"))
        assertEquals(1280, run.getJSONObject("footage").getInt("widthPx"))
        val splits = run.getJSONArray("splits")
        // Split times are measured from START: 1332 − 333 = 999 ms gives 0.999 s, and 2331 − 333 =
        // 1998 ms gives 1.998 s.
        assertEquals(listOf(5.0 to 0.999, 10.0 to 1.998), (0 until splits.length()).map {
            splits.getJSONObject(it).let { s -> s.getDouble("markM") to s.getDouble("timeS") }
        })
        // One save must add exactly one index row, carrying the same runId.
        val rows = JSONObject(File(dir, SprintTrialIndex.FILE_NAME).readText()).getJSONArray("rows")
        assertEquals(1, rows.length())
        assertEquals(run.getString("runId"), rows.getJSONObject(0).getString("runId"))

        ui.click("Open saved run")
        val opened = shadowOf(a).nextStartedActivity
        // The viewer is built from the intent the activity tried to start. It rounds 1.998 s to
        // 2.00, and the 5–10 m split of 1.998 − 0.999 = 0.999 s to 1.00.
        val viewer = Robolectric.buildActivity(RunWindowActivity::class.java, opened).setup().get()
        val shown = ComposeDriver(viewer)
        assertTrue(shown.text(), shown.has("10 m  2.00 s") && shown.has("5–10 m  1.00 s"))
    }

    @Test
    fun checkStartSuggestsWhereAStandingRunnerStepsOff() {
        val f = clip(2500, 64, 36)
        // Frame i at i × 33.3 ms: a dark runner stands still until frame 45 (1.50 s), then steps
        // off one pixel a frame.
        for (i in 0..75) {
            val b = Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 200, 200)) }
            // Once the runner moves, the block shifts one pixel right per frame from x = 20; frame
            // 45 sits at 45 × 33.3 = 1498.5 ms.
            val x = 20 + maxOf(0, i - 45)
            for (y in 20 until 32) for (dx in 0 until 4) b.setPixel(x + dx, y, Color.rgb(40, 40, 40))
            // Frame times are given in microseconds, so 33_300 is 33.3 ms.
            ShadowMediaMetadataRetriever.addFrame(f.path, i * 33_300L, b)
        }
        val (_, ui) = review(f)
        ui.click("Check start")
        var waits = 0
        // The check runs off the main thread, so this polls up to 200 times; each has() also
        // settles the looper.
        while (!ui.has("Suggested:") && waits++ < 200) Thread.sleep(20)

        val sec = Regex("Suggested: ([0-9.]+) s").find(ui.text())!!.groupValues[1]
        assertTrue(ui.text(), ui.has("standing start"))
        // A tolerance of 0.1 s around the 1.50 s step-off.
        assertEquals(1.50, sec.toDouble(), 0.1)
        ui.click("Accept")
        // Once accepted, the start must carry the AUTO_DETECTED label and the same seconds as the
        // suggestion.
        assertTrue(ui.text(), ui.has("START (${StartSource.AUTO_DETECTED.label}) — $sec s on clip"))
    }

    @Test
    fun withoutACameraRecordingFailsWithItsOwnMessage() {
        // With both permissions granted the screen tries to open the camera, which cannot start
        // here; the start button must still be shown next to the error.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        val ui = ComposeDriver(Robolectric.buildActivity(SprintCaptureActivity::class.java).setup().get())
        assertTrue(ui.text(), ui.has("Camera could not start:") && ui.has("Start — go cue in 3 s (recording)"))
    }
}
