/*
 * Builds the rsync argument list for one folder, runs rsync as a child process and turns its
 * output into an Outcome. runFolder validates and assembles the command, starts the process with
 * Keys.env variables, and feeds its merged output through boundedLines into tally. tally counts
 * sent and deleted entries, spots the rsh unreachable marker and logs the rest. A reaper coroutine
 * calls terminate when the scope is cancelled, so cancelling the caller stops rsync. succeeded
 * then judges the exit code.
 */
package invalid.lena.rsend

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

object Rsync {

    /**
     * Bytes past this cap are dropped until the next newline, and the line gets a " [truncated]"
     * suffix.
     */
    const val MAX_OUTPUT_LINE_BYTES = 16384

    // Line printed by the rsh wrapper when the host can't be reached
    private const val UNREACHABLE = "rsh: unreachable:"

    // rsync exits 24 when files vanish during the run
    private const val EXIT_VANISHED = 24

    /**
     * With OUT_FORMAT "%o %n", rsync starts each item line with its operation and then the name,
     * so these prefixes pick out deleted and sent entries.
     */
    private const val DELETED = "del. "
    private const val SENT = "send "

    /**
     * code is the exit status; unreachable is true if any output line began with the rsh marker.
     */
    data class Outcome(val code: Int, val unreachable: Boolean, val deleted: Long)
    data class Tally(val sent: Long, val deleted: Long, val unreachable: Boolean)

    const val PARTIAL_DIR = ".rsend-partial"
    private const val OUT_FORMAT = "%o %n"

    // Full rsync argv for one folder (without executable path).
    fun args(rsh: String, remote: Remote, f: Folder): List<String> {
        // These checks run before any argument is built; any failure throws
        // IllegalArgumentException.
        require(RemoteRules.hostAllowed(remote.host)) { "invalid remote endpoint" }
        require(RemoteRules.userAllowed(remote.user)) { "invalid remote endpoint" }
        require(FolderRules.localPathAllowed(f.local)) { "invalid local path" }
        require(FolderRules.remotePathAllowed(f.remotePath)) { "invalid remote path" }
        require(FolderRules.excludesAllowed(f.excludes)) { "invalid exclude" }
        // Options and excludes come first; the source and destination must stay last.
        return buildList {
            add("-rt") // recursive + times
            add("--out-format=$OUT_FORMAT")
            add("--partial-dir=$PARTIAL_DIR")
            add("--timeout=300")
            add("--no-perms"); add("--no-owner"); add("--no-group")
            add("--omit-dir-times")
            add("-e"); add(rsh)
            f.excludes.forEach { add("--exclude=$it") }
            if (f.delete) add("--delete-after")
            add(withSlash(f.local))
            // For user "u", host "fe80::1" and path "/data", this gives "u@[fe80::1]:/data/".
            add("${remote.user}@${hostArg(remote.host)}:${withSlash(f.remotePath)}")
        }
    }

    /**
     * A trailing slash makes rsync copy a directory's contents rather than the directory itself:
     * "a/b" becomes "a/b/".
     */
    private fun withSlash(p: String): String = if (p.endsWith("/")) p else "$p/"

    // rsync treats an unquoted name with ':' as a REMOTE host spec, so IPv6 must be bracketed
    private fun hostArg(h: String): String = if (":" in h) "[$h]" else h

    suspend fun runFolder(
        ctx: Context, remote: Remote, f: Folder, log: SyncLog
    ): Outcome = coroutineScope {
        val cmd = listOf(Native.rsync(ctx).absolutePath) +
            args(Native.rsh(ctx).absolutePath, remote, f)
        // Logs the arguments without the executable path.
        log.line("rsync ${cmd.drop(1).joinToString(" ")}")

        // Merging stderr lets tally see the rsh marker and rsync errors in one stream.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        pb.environment().putAll(Keys.env(ctx, remote))
        val p = pb.start()

        val reaper = launch(Dispatchers.IO) {
            try {
                awaitCancellation()
            } finally {
                terminate(p)
            }
        }
        try {
            // Blocks until the process closes its output.
            val tally = tally(p.inputStream) { log.line(it) }
            if (tally.sent > 0) log.line("transferred ${tally.sent} item(s)")
            if (tally.deleted > 0) log.line("deleted ${tally.deleted} item(s) on the server")
            Outcome(p.waitFor(), tally.unreachable, tally.deleted)
        } finally {
            // Always runs terminate, even after a normal exit, where destroy finds a process that
            // has already finished.
            reaper.cancelAndJoin()
        }
    }

    /**
     * Deleted lines are counted and logged, sent lines are only counted, and all other lines are
     * logged. The unreachable check runs on every line.
     */
    internal fun tally(input: InputStream, log: (String) -> Unit): Tally {
        var sent = 0L; var deleted = 0L; var unreachable = false
        boundedLines(input) { line ->
            if (line.startsWith(UNREACHABLE)) unreachable = true
            if (line.startsWith(DELETED)) {
                deleted++
                log(line)
            } else if (line.startsWith(SENT)) {
                sent++
            } else {
                log(line)
            }
        }
        return Tally(sent, deleted, unreachable)
    }

    /**
     * Reads raw bytes and splits on '\n', so no more than MAX_OUTPUT_LINE_BYTES of one line is
     * ever held.
     */
    internal fun boundedLines(input: InputStream, emit: (String) -> Unit) {
        val line = ByteArrayOutputStream()
        var truncated = false
        val buf = ByteArray(4096)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            for (i in 0 until n) {
                val b = buf[i].toInt() and 0xff
                if (b == '\n'.code) {
                    emitLine(line, truncated, emit)
                    line.reset()
                    truncated = false
                } else if (line.size() < MAX_OUTPUT_LINE_BYTES) {
                    line.write(b)
                } else {
                    truncated = true
                }
            }
        }
        // Emits a last line that has no trailing newline.
        if (line.size() > 0 || truncated) emitLine(line, truncated, emit)
    }

    private fun emitLine(line: ByteArrayOutputStream, truncated: Boolean, emit: (String) -> Unit) {
        // Decodes after the cut, so a multi-byte character split by truncation turns into a
        // replacement character; the "\r" of CRLF output is removed.
        emit(String(line.toByteArray(), Charsets.UTF_8).removeSuffix("\r") + if (truncated) " [truncated]" else "")
    }

    /**
     * Asks the process to stop, waits up to 5 seconds, then destroys it forcibly and waits with no
     * time limit.
     */
    fun terminate(p: Process) {
        p.destroy()
        if (!p.waitFor(5, TimeUnit.SECONDS)) {
            p.destroyForcibly()
            p.waitFor()
        }
    }

    // Exit 24 (vanished files) counts as success only outside mirror mode
    fun succeeded(code: Int, mirror: Boolean): Boolean =
        code == 0 || (code == EXIT_VANISHED && !mirror)
}
