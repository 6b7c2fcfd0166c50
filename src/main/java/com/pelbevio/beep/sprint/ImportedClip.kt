package com.pelbevio.beep.sprint

import android.content.ContentResolver
import android.net.Uri
import android.provider.OpenableColumns
import java.io.File
import java.io.FileOutputStream

/**
 * Copies a user-picked clip out of the system picker into app storage, plus the naming policy
 * for the imported file.
 */
object ImportedClip {

    /** Clips larger than this (600 MB) are rejected. */
    const val MAX_BYTES = 600L * 1024 * 1024

    private val EXT = setOf("mp4", "mov", "m4v", "3gp", "webm", "mkv")

    fun isVideoMime(type: String?): Boolean = type?.startsWith("video/") == true

    /**
     * A filesystem-safe app-internal filename for an imported clip, encoding [nowMs] so each import is
     * unique (and sorts naturally). Path traversal is impossible: only the sanitized base name plus a
     * whitelisted extension (default "mp4") are used; the directory is fixed by the caller.
     */
    fun fileName(displayName: String?, nowMs: Long): String {
        // Both separators are stripped, so only the last path segment is kept.
        val raw = (displayName ?: "video").substringAfterLast('/').substringAfterLast('\\')
        val dot = raw.lastIndexOf('.')
        val ext = if (dot >= 0) raw.substring(dot + 1).lowercase() else ""
        // dot > 0 keeps a leading-dot name like ".mov" whole as the base. Example: "../My
        // Clip.MOV" at nowMs=5 gives "import_5_My_Clip.mov".
        val base = (if (dot > 0) raw.substring(0, dot) else raw)
            .replace(Regex("[^A-Za-z0-9._-]"), "_").take(40).ifEmpty { "video" }
        val safeExt = if (ext in EXT) ext else "mp4"
        return "import_${nowMs}_$base.$safeExt"
    }

    /** Session id for an imported clip. */
    fun runId(nowMs: Long): String = "sprint_import_$nowMs"

    /**
     * Copy [uri] into `<dir>/<fileName>` and return the local file, or null if the source is missing,
     * the wrong type, over [MAX_BYTES], or unreadable. Reads the real MIME from the ContentResolver
     * rather than trusting the picker's type.
     */
    fun copyIn(resolver: ContentResolver, uri: Uri, dir: File, nowMs: Long = System.currentTimeMillis()): File? {
        return try {
            var name: String? = null
            // -1 means the size is unknown. It passes the size check, so such sources are still
            // copied.
            var size = -1L
            resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
                if (c.moveToFirst()) {
                    name = c.getString(0)
                    size = if (c.isNull(1)) -1L else c.getLong(1)
                }
            }
            if (size > MAX_BYTES) return null
            // Size and type are checked before anything is created on disk.
            if (!isVideoMime(resolver.getType(uri))) return null
            dir.mkdirs()
            val out = File(dir, fileName(name, nowMs))
            resolver.openInputStream(uri)?.use { input ->
                // A copy that breaks midway is deleted, so no truncated clip is left behind.
                try {
                    FileOutputStream(out).use { input.copyTo(it) }
                } catch (e: Exception) {
                    out.delete()
                    throw e
                }
            } ?: return null
            // A zero-byte result is deleted, so no empty file is returned or left behind.
            if (out.length() > 0) out else { out.delete(); null }
        } catch (_: Exception) {
            null
        }
    }
}
