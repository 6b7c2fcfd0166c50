package com.pelbevio.beep.sprint

import android.content.Context
import java.io.File

/**
 * The folder where sprint clips and runs are kept, `filesDir/sprint`, created if missing. The
 * FileProvider's "sprint" path covers it.
 */
fun sprintDir(context: Context): File = File(context.filesDir, "sprint").apply { mkdirs() }
