package invalid.lena.rsend

import java.util.Base64

// Validation rules for the fields of a remote.
object RemoteRules {
    private const val MAX_NAME_CHARS = 128
    private const val MAX_USER_CHARS = 128
    private const val MAX_HOST_CHARS = 255
    private const val MAX_HOST_KEY_CHARS = 16 * 1024
    private val user = Regex("[A-Za-z0-9._-]+")
    private val hostKeyTypes = setOf(
        "ssh-ed25519",
        "ecdsa-sha2-nistp256",
        "ecdsa-sha2-nistp384",
        "ecdsa-sha2-nistp521",
        "ssh-rsa"
    )

    fun nameAllowed(value: String): Boolean =
        value.length in 1..MAX_NAME_CHARS && value.none { it.isISOControl() }

    /**
     * The regex needs at least one character, so an empty user fails.
     */
    fun userAllowed(value: String): Boolean =
        value.length <= MAX_USER_CHARS && !value.startsWith('-') && value.matches(user)

    /**
     * ':' and '%' admit IPv6 literals and zone suffixes such as "fe80::1%wlan0"; brackets are
     * refused.
     */
    fun hostAllowed(value: String): Boolean =
        value.length in 1..MAX_HOST_CHARS && !value.startsWith('-') &&
            value.all { it in 'A'..'Z' || it in 'a'..'z' || it in '0'..'9' ||
                it == '.' || it == '-' || it == '_' || it == ':' || it == '%' }

    // An empty pin is allowed; otherwise it must be one known_hosts line for
    // this host and port, with a known key type and a non-empty base64 key.
    fun hostKeyAllowed(remote: Remote): Boolean {
        if (remote.hostKey.isEmpty()) return true
        if (remote.hostKey.length > MAX_HOST_KEY_CHARS) return false
        val parts = remote.hostKey.split(' ')
        // Exactly three single-space fields, so a trailing comment or a double space fails.
        if (parts.size != 3 || parts.any { it.isEmpty() }) return false
        val k = if (remote.port == 22) remote.host
                else "[${remote.host}]:${remote.port}"
        if (parts[0] != k || parts[1] !in hostKeyTypes) return false
        return try {
            // Invalid base64 throws and an empty key decodes to nothing; both are refused.
            Base64.getDecoder().decode(parts[2]).isNotEmpty()
        } catch (_: IllegalArgumentException) {
            false
        }
    }

}
