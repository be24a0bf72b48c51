/*
 * Appends timestamped, cleaned one-line records to a log file, rotating it into a single backup
 * when the next append would pass the size cap, and returns the newest 64 KiB across backup and
 * current file for display. line, text and clear all hold one lock from the companion object,
 * shared by every instance.
 */
package invalid.lena.rsend

import android.content.Context

import java.io.File
import java.io.RandomAccessFile
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Local sync log kept in two bounded, rotated files. */
class SyncLog(ctx: Context) {
    private val file = File(ctx.filesDir, "sync.log")
    private val previous = File(ctx.filesDir, "sync.log.1")
    private val fmt = SimpleDateFormat("MM-dd HH:mm:ss", Locale.US)

    fun line(s: String) = synchronized(lock) {
        val line = "${fmt.format(Date())} ${cleanLine(s)}\n"; val bytes = line.toByteArray(Charsets.UTF_8)
        // Example: at 524,200 bytes a 100-byte line would reach 524,300, above 524,288, so the
        // file is rotated first and the line starts a fresh file.
        if (file.exists() && file.length() + bytes.size > MAX_BYTES) rotate()
        file.appendBytes(bytes)
    }

    private fun rotate() {
        // The old backup is deleted first so renameTo can succeed; a failed delete or rename
        // throws, and line then appends nothing.
        check(!previous.exists() || previous.delete()) { "could not remove ${previous.name}" }
        check(!file.exists() || file.renameTo(previous)) { "could not rotate ${file.name}" }
    }

    fun text(): String = synchronized(lock) {
        // The backup only fills the room the current file leaves, so the newest bytes win; if the
        // current file alone uses all 64 KiB, the backup gets a limit of zero and only reports
        // itself omitted.
        val current = tail(file, DISPLAY_BYTES); val archive = tail(previous, DISPLAY_BYTES - current.bytes.size)
        val truncated = current.omitted || archive.omitted
        // A cut offset can land inside a multi-byte character, so leading continuation bytes are
        // dropped before decoding.
        val bytes = skipUtf8Continuation(archive.bytes + current.bytes)
        val body = String(bytes, Charsets.UTF_8)
        if (truncated) "[older log omitted]\n$body" else body
    }

    fun clear() = synchronized(lock) {
        check(!previous.exists() || previous.delete()) { "could not remove ${previous.name}" }
        file.writeBytes(ByteArray(0))
    }

    private data class Tail(val bytes: ByteArray, val omitted: Boolean)

    private fun tail(source: File, limit: Int): Tail {
        if (!source.exists() || limit <= 0) return Tail(ByteArray(0), source.exists() && source.length() > 0)
        val length = source.length(); val size = minOf(length, limit.toLong()).toInt(); val bytes = ByteArray(size)
        RandomAccessFile(source, "r").use { it.seek(length - size); it.readFully(bytes) }
        return Tail(bytes, length > size)
    }

    private fun skipUtf8Continuation(bytes: ByteArray): ByteArray {
        var i = 0
        while (i < bytes.size && ((bytes[i].toInt() and 0xC0) == 0x80)) i++
        return if (i == 0) bytes else bytes.copyOfRange(i, bytes.size)
    }

    companion object {
        private val lock = Any()
        private const val MAX_BYTES = 512L * 1024L
        private const val DISPLAY_BYTES = 64 * 1024
        private const val MAX_LINE_CHARS = 4_000

        /** Keep a record on one line, escape control, format and separator characters, and bound its length. */
        internal fun cleanLine(value: String): String {
            val out = StringBuilder(minOf(value.length, MAX_LINE_CHARS + 20))
            for (character in value) {
                when {
                    character == '\r' -> out.append("\\r")
                    character == '\n' -> out.append("\\n")
                    unsafeDisplayCharacter(character) ->
                        out.append("\\u").append(character.code.toString(16).padStart(4, '0'))
                    else -> out.append(character)
                }
                // Checked after each append, so out can reach 4,005 characters when a
                // six-character escape follows 3,999, and 4,017 with the marker, within the 4,020
                // capacity reserved above.
                if (out.length >= MAX_LINE_CHARS) { out.append(" [truncated]"); break }
            }
            return out.toString()
        }

        private fun unsafeDisplayCharacter(c: Char): Boolean =
            Character.isISOControl(c) ||
                Character.getType(c).let { it == Character.FORMAT.toInt() || it == Character.LINE_SEPARATOR.toInt() ||
                    it == Character.PARAGRAPH_SEPARATOR.toInt() }
    }
}
