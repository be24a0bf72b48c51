/*
 * Keeps a single status entry. set overwrites the file atomically with a local time stamp and a
 * sanitized status, and get reads it back with a size cap. Both methods lock the object, so they
 * never overlap.
 */
package invalid.lena.rsend

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Last sync status, persisted to files/last-sync.
 *  Format: a single "MM-dd HH:mm status" entry. */
object LastSync {
    private const val MAX_FILE_BYTES = 20 * 1024
    private const val MAX_STATUS_CHARS = 4_000
    private fun file(ctx: Context) = File(ctx.filesDir, "last-sync")

    @Synchronized fun set(ctx: Context, status: String) {
        val safeStatus = buildString(minOf(status.length, MAX_STATUS_CHARS)) {
            for (ch in status) {
                append(if (ch.isISOControl()) ' ' else ch)
                // Control characters become spaces, and the loop stops at 4,000 characters, so a
                // 5,000-character status keeps only its first 4,000.
                if (length == MAX_STATUS_CHARS) break
            }
        }
        val stamp = SimpleDateFormat("MM-dd HH:mm", Locale.US).format(Date())
        atomicWrite(file(ctx), "$stamp $safeStatus".toByteArray())
    }

    @Synchronized fun get(ctx: Context): String = try {
        AtomicFile(file(ctx)).openRead().use { readText(it, MAX_FILE_BYTES) }
    } catch (_: FileNotFoundException) {
        "never"
    } catch (e: Exception) {
        "unavailable (${e.javaClass.simpleName})"
    }
}
