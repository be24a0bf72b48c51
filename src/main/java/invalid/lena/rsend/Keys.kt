package invalid.lena.rsend

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException

object Keys {
    const val MAX_KEY_BYTES = 64 * 1024
    /**
     * Leaves 64 bytes over the plaintext limit for the encrypted form read back in keyEnvironment.
     */
    private const val MAX_ENCRYPTED_KEY_BYTES = MAX_KEY_BYTES + 64
    private const val MAX_LEGACY_PIN_BYTES = 64L * 1024
    private val keyLock = Any()
    private fun keyEnc(ctx: Context) = File(ctx.filesDir, "id_ed25519.enc")
    private fun knownHosts(ctx: Context) = File(ctx.filesDir, "known_hosts")

    fun exists(ctx: Context) = synchronized(keyLock) {
        // openRead, unlike File.exists, also finds a key whose last write left only AtomicFile's
        // backup, since it restores that backup.
        try { AtomicFile(keyEnc(ctx)).openRead().close(); true } catch (_: FileNotFoundException) { false }
    }

    /** Generate a key with rsh -keygen; store only the KeyVault-encrypted form. */
    fun generate(ctx: Context): String = synchronized(keyLock) {
        val out = Native.run(Native.rsh(ctx), listOf("-keygen"))
        // On success the output is the new private key, which then goes through the same check and
        // store as an import.
        if (out.code != 0) throw IllegalStateException(out.output.trim().ifEmpty { "keygen failed" })
        validateAndStore(ctx, out.output.toByteArray(Charsets.UTF_8))
    }

    /** Encrypt and store a private key; returns the public key.
     *  The PEM reaches rsh -pubkey (which validates it) through RSH_KEY_DATA; never on argv. */
    fun importKey(ctx: Context, pem: ByteArray): String = synchronized(keyLock) {
        validateAndStore(ctx, pem)
    }

    private fun validateAndStore(ctx: Context, pem: ByteArray): String {
        require(pem.size <= MAX_KEY_BYTES) { "private key exceeds $MAX_KEY_BYTES bytes" }
        // The key is stored only after rsh parses it, so a rejected import leaves any earlier key
        // in place.
        val parsed = Native.run(Native.rsh(ctx), listOf("-pubkey"),
            mapOf("RSH_KEY_DATA" to pem.toString(Charsets.UTF_8)))
        if (parsed.code != 0) throw IllegalArgumentException(parsed.output.trim().ifEmpty { "invalid private key" })
        atomicWrite(keyEnc(ctx), KeyVault.encrypt(pem))
        return parsed.output.trim()
    }

    fun publicKeyText(ctx: Context): String = synchronized(keyLock) {
        // An empty string means no key. The nested lock is reentrant.
        if (!exists(ctx)) return ""
        val out = Native.run(Native.rsh(ctx), listOf("-pubkey"), keyEnvironment(ctx))
        if (out.code != 0) throw IllegalStateException(out.output.trim().ifEmpty { "could not read public key" })
        out.output.trim()
    }

    /** Material for an rsh child: the private key, the pin file
     *  (written atomically), and the port. Refuses an unpinned remote. */
    fun env(ctx: Context, remote: Remote): Map<String, String> = synchronized(keyLock) {
        // Both checks run before known_hosts is rewritten, so a rejected remote never replaces the
        // pin file.
        require(RemoteRules.hostKeyAllowed(remote)) { "remote pin is invalid" }
        require(remote.pinned()) { "remote is not pinned" }
        val kh = knownHosts(ctx)
        // Rewritten on every call with this remote's single pin, so another remote's pin never
        // lingers in it.
        atomicWrite(kh, (remote.hostKey.trim() + "\n").toByteArray())
        keyEnvironment(ctx) + mapOf("RSH_KNOWN_HOSTS" to kh.absolutePath,
            "RSH_PORT" to remote.port.toString())
    }

    /** First non-blank line of known_hosts, or empty if it is missing, too large or unreadable. */
    fun legacyPin(ctx: Context): String {
        val kh = knownHosts(ctx)
        // The size cap keeps readText from loading an oversized file.
        if (!kh.exists() || kh.length() > MAX_LEGACY_PIN_BYTES) return ""
        return try { kh.readText().lineSequence().firstOrNull { it.isNotBlank() }?.trim().orEmpty() }
        catch (_: Exception) { "" }
    }

    /** Result of scanning a remote's host key. An already pinned key is
     *  passed to rsh through a cache known_hosts file. */
    data class Scan(val ok: Boolean, val fingerprint: String, val line: String, val error: String)
    fun scan(ctx: Context, remote: Remote): Scan = synchronized(keyLock) {
        val scanHosts = File(ctx.cacheDir, "scan_known_hosts")
        // An unpinned remote gets an empty file, so rsh starts with no known host key.
        atomicWrite(scanHosts, if (remote.pinned()) (remote.hostKey + "\n").toByteArray() else ByteArray(0))
        val out = Native.run(Native.rsh(ctx), listOf("-scan", "${remote.user}@${remote.host}"),
            keyEnvironment(ctx) + mapOf("RSH_KNOWN_HOSTS" to scanHosts.absolutePath,
                "RSH_PORT" to remote.port.toString()))
        if (out.code != 0) Scan(false, "", "", out.output.trim())
        else {
            val lines = out.output.trim().lines()
            // The first line is the fingerprint and the second the host key line; any further
            // lines are ignored.
            if (lines.size < 2) Scan(false, "", "", "unexpected scan output:\n" + out.output)
            else Scan(true, lines[0], lines[1], "")
        }
    }

    private fun keyEnvironment(ctx: Context): Map<String, String> {
        // Throws FileNotFoundException if no key has been stored.
        val encrypted = AtomicFile(keyEnc(ctx)).openRead().use { readBytes(it, MAX_ENCRYPTED_KEY_BYTES) }
        return mapOf("RSH_KEY_DATA" to KeyVault.decrypt(encrypted).toString(Charsets.UTF_8))
    }
}
