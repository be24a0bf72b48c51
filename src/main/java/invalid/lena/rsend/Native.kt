package invalid.lena.rsend

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlin.math.min

/**
 * Runs the bundled binaries. They are packaged as `libXXX.so` so that they
 * end up in the app's nativeLibraryDir, from where they are executed.
 */
object Native {
    data class Result(val code: Int, val output: String)

    private const val MAX_OUTPUT_BYTES = 64 * 1024

    fun rsync(ctx: Context): File = File(ctx.applicationInfo.nativeLibraryDir, "libxrsync.so")

    fun rsh(ctx: Context): File = File(ctx.applicationInfo.nativeLibraryDir, "libxrsh.so")

    /**
     * Run [bin] with [args]; returns exit code + combined stdout/stderr.
     *
     * Waits at most 45 seconds for the process, then kills it and throws.
     */
    fun run(bin: File, args: List<String>, env: Map<String, String> = emptyMap()): Result {
        // Merge stderr into stdout so the caller gets one stream and we don't
        // have to drain two pipes (avoids a pipe-buffer deadlock).
        val pb = ProcessBuilder(listOf(bin.absolutePath) + args).redirectErrorStream(true)
        pb.environment().putAll(env)
        val p = pb.start()
        var out = ""
        val reader = Thread {
            try {
                // A read that fails, such as on the pipe closed below, ends boundedOutput with what
                // was read so far.
                p.inputStream.use { out = boundedOutput(it) }
            } catch (e: Exception) {
                // Stream closed or unreadable: keep whatever output was captured.
            }
        }.also { it.start() }
        // False means the process is still running after 45 seconds, so fall through and kill it.
        if (p.waitFor(45, TimeUnit.SECONDS)) {
            reader.join(5000)
            if (reader.isAlive) {
                // A child may have inherited the merged-output pipe. Closing
                // our read end is sufficient to unblock the drainer.
                p.inputStream.close()
                reader.join(5000)
            }
            if (reader.isAlive) {
                throw IllegalStateException("${bin.name} output reader did not stop")
            }
            // exitValue cannot throw here because waitFor returned true, and the join makes out
            // visible.
            return Result(p.exitValue(), out)
        }
        // Kill, reap, then close the pipe so the reader's blocking read ends before the bounded
        // join.
        p.destroyForcibly()
        p.waitFor()
        p.inputStream.close()
        reader.join(5000)
        throw IllegalStateException("${bin.name} timed out")
    }

    internal fun boundedOutput(input: InputStream): String {
        // Keep only the first MAX_OUTPUT_BYTES bytes but keep draining the
        // stream to the end, marking the result as truncated if anything
        // was dropped.
        val bytes = ByteArrayOutputStream()
        val buffer = ByteArray(4096)
        var truncated = false
        while (true) {
            val read = try { input.read(buffer) } catch (e: IOException) { -1 }
            if (read < 0) break
            // Example: with 65,000 bytes kept and a 4,096-byte read, 536 are written and the
            // result is marked truncated.
            val remaining = MAX_OUTPUT_BYTES - bytes.size()
            if (remaining > 0) bytes.write(buffer, 0, min(remaining, read))
            if (read > remaining) truncated = true
        }
        // A byte cut can split a multi-byte character, which decoding replaces instead of failing.
        return bytes.toByteArray().toString(Charsets.UTF_8) +
            if (truncated) "\n[output truncated]\n" else ""
    }
}
