package invalid.lena.rsend

import java.io.File

// Validation rules for the fields of a folder mapping and for where folders land on a server.
object FolderRules {
    private const val MAX_NAME_CHARS = 128

    /**
     * An empty name is allowed; an unnamed folder is shown by its path.
     */
    fun nameAllowed(value: String): Boolean =
        value.length <= MAX_NAME_CHARS && value.none { it.isISOControl() }

    /** An absolute path below the filesystem root. */
    fun localPathAllowed(path: String): Boolean =
        path.startsWith("/") && path.trim('/').isNotEmpty() && path.none { it.isISOControl() }

    /**
     * A named remote directory: no ':', no "." or ".." segment, and not "/" or a bare "~".
     */
    fun remotePathAllowed(path: String): Boolean {
        val segments = segments(path)
        return segments.isNotEmpty() && path.none { it.isISOControl() || it == ':' } &&
            segments.none { it == "." || it == ".." } && path.trimEnd('/') != "~"
    }

    fun excludesAllowed(excludes: List<String>): Boolean =
        excludes.all { exclude -> exclude.none { it.isISOControl() } }

    /** Whether the local source is a directory that can be listed. */
    fun sourceReadable(path: String): Boolean = File(path).let { it.isDirectory && it.list() != null }

    /**
     * The first folder of [config], other than the one at [folderIndex], whose remote destination
     * overlaps that of [folder], or null.
     */
    fun destinationConflict(config: Config, folder: Folder, folderIndex: Int): Folder? =
        config.folders.filterIndexed { i, _ -> i != folderIndex }
            .firstOrNull { conflict(config, folder, it) }

    /** The first pair of [config]'s folders, in their order, whose destinations overlap. */
    fun firstDestinationConflict(config: Config): Pair<Folder, Folder>? {
        config.folders.forEachIndexed { i, first ->
            config.folders.drop(i + 1).firstOrNull { conflict(config, first, it) }
                ?.let { return first to it }
        }
        return null
    }

    // On one server, two destinations conflict when one tree holds the other, or when their path
    // styles differ (absolute, home or relative), as those can't be compared.
    private fun conflict(config: Config, a: Folder, b: Folder): Boolean {
        if (!sameServer(config, a.remoteName, b.remoteName)) return false
        if (style(a.remotePath) != style(b.remotePath)) return true
        val x = segments(a.remotePath)
        val y = segments(b.remotePath)
        return x.take(y.size) == y || y.take(x.size) == x
    }

    // One remote, or two remotes with the same endpoint.
    private fun sameServer(config: Config, a: String, b: String): Boolean {
        if (a == b) return true
        val first = config.remote(a) ?: return false
        val second = config.remote(b) ?: return false
        return first.host == second.host && first.port == second.port
    }

    private fun style(path: String): Int = when {
        path.startsWith("/") -> 0
        path == "~" || path.startsWith("~/") -> 1
        else -> 2
    }

    // A trailing or doubled slash makes no other path.
    private fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
}
