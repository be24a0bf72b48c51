package invalid.lena.rsend

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files

/** Debian's sshd on a free loopback port, letting in the user who runs the tests by key. */
class Sshd : Closeable {
    val dir: File = Files.createTempDirectory("sshd").toFile()
    val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    val user: String = System.getProperty("user.name")
    private var process: Process? = null

    init { newHostKey(); start() }

    fun authorize(publicKey: String) = File(dir, "authorized_keys").writeText("$publicKey\n")

    fun fingerprint(): String = run("ssh-keygen", "-lf", "$dir/host.pub").split(" ")[1]

    fun newHostKey() {
        File(dir, "host").delete(); File(dir, "host.pub").delete()
        run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/host")
    }

    fun start() {
        File("/run/sshd").mkdirs()
        File(dir, "config").writeText("Port $port\nListenAddress 127.0.0.1\nHostKey $dir/host\n" +
            "AuthorizedKeysFile $dir/authorized_keys\nStrictModes no\nUsePAM no\n" +
            "PasswordAuthentication no\nPidFile $dir/pid\n")
        process = ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "$dir/config")
            .redirectErrorStream(true).redirectOutput(File(dir, "log")).start()
        repeat(100) {
            if (runCatching { Socket("127.0.0.1", port).close() }.isSuccess) return
            Thread.sleep(50)
        }
        error("sshd did not start: " + File(dir, "log").readText())
    }

    fun stop() { process?.destroy(); process?.waitFor() }

    override fun close() { stop(); dir.deleteRecursively() }

    companion object {
        fun run(vararg command: String): String {
            val p = ProcessBuilder(*command).redirectErrorStream(true).start()
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { out }
            return out
        }
    }
}
