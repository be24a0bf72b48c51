/*
 * Holds one sync folder entry; every field has a default, so Folder() is an empty form.
 */
package invalid.lena.rsend

data class Folder(
    val name: String = "",
    val local: String = "",
    val remoteName: String = "",
    val remotePath: String = "",
    val delete: Boolean = false,
    val excludes: List<String> = emptyList(),
)
