/*
 * Holds one remote endpoint's connection settings, where a non-empty hostKey counts as pinned.
 */
package invalid.lena.rsend

data class Remote(
    val name: String = "",
    val host: String = "",
    val port: Int = 22,
    val user: String = "",
    val hostKey: String = "",
) {
    fun pinned(): Boolean = hostKey.isNotEmpty()
}
