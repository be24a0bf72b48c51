/*
 * Keeps the app's remotes, sync folders and schedule as one JSON file in the app's private files
 * directory, and validates strictly both when reading and when writing. load reads the file
 * through AtomicFile with a byte cap and passes current-shape JSON to fromJson. The older
 * single-remote shape is first rewritten by upgradeLegacy; its original text and any note about
 * dropped entries are stored beside it, and the new shape is saved. Any read or parse failure
 * renames the file to a .broken name, writes a one-line reason to the recovery file and returns
 * defaults, which recoveryMessage and clearRecoveryMessage then expose. load and save both
 * synchronize on the companion object, so a migrating load cannot interleave with another save.
 */
package invalid.lena.rsend

import android.content.Context
import android.util.AtomicFile
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONArray
import org.json.JSONObject

/** App configuration. */
data class Config(
    val remotes: List<Remote> = emptyList(),
    val schedule: Schedule = Schedule(),
    val folders: List<Folder> = emptyList(),
) {
    /**
     * Returns the first remote with that name; fromJson rejects duplicate names, so a loaded
     * config has at most one match.
     */
    fun remote(name: String): Remote? = remotes.firstOrNull { it.name == name }

    /**
     * A folder naming a missing remote makes remote() return null, and null == true is false, so
     * such a folder never makes the config ready.
     */
    fun syncReady(keyExists: Boolean): Boolean = keyExists &&
            folders.any { remote(it.remoteName)?.pinned() == true }

    /**
     * Writes exactly the key sets that fromJson's requireFields expects, so a new field has to be
     * added on both sides or the validation pass in save throws.
     */
    fun toJson(): JSONObject = JSONObject().apply {
        put("remotes", JSONArray().apply {
            for (remote in remotes) put(JSONObject().apply {
                put("name", remote.name)
                put("host", remote.host)
                put("port", remote.port)
                put("user", remote.user)
                put("hostKey", remote.hostKey)
            })
        })
        put("schedule", JSONObject().apply {
            put("enabled", schedule.enabled)
            put("intervalMinutes", schedule.intervalMinutes)
            put("wifiOnly", schedule.wifiOnly)
            put("requireCharging", schedule.requireCharging)
        })
        put("folders", JSONArray().apply {
            for (folder in folders) {
                put(JSONObject().apply {
                    put("name", folder.name)
                    put("local", folder.local)
                    put("remoteName", folder.remoteName)
                    put("remotePath", folder.remotePath)
                    put("delete", folder.delete)
                    put("excludes", JSONArray(folder.excludes))
                })
            }
        })
    }

    companion object {
        /**
         * One cap covers both the bytes load reads and the pretty-printed bytes save writes.
         */
        const val MAX_CONFIG_BYTES = 1_048_576
        /**
         * Enforced by fromJson and overLimit; upgradeLegacy also stops adding folders at this
         * count.
         */
        private const val MAX_FOLDERS = 256
        private const val MAX_REMOTES = 64
        private fun file(ctx: Context): File = File(ctx.filesDir, "config.json")
        private fun recoveryFile(ctx: Context): File =
            File(ctx.filesDir, "config-recovery.txt")
        private fun legacyFile(ctx: Context): File =
            File(ctx.filesDir, "config.json.0.1")

        /**
         * Load the configuration. A corrupt file is quarantined and
         * a default configuration replaces it.
         */
        @Synchronized
        fun load(ctx: Context): Config {
            val file = file(ctx)
            // Only a missing file means "no config yet"; any other exception from opening or
            // reading goes to recover.
            val text = try {
                AtomicFile(file).openRead().use { readText(it, MAX_CONFIG_BYTES) }
            } catch (_: FileNotFoundException) {
                // Returns defaults without writing anything, so config.json stays absent until the
                // first save.
                return Config()
            } catch (e: Exception) {
                return recover(ctx, file, "read failed", e)
            }
            return try {
                val json = JSONObject(text)
                // A file holding both "remote" and "remotes" counts as current and goes straight
                // to fromJson, whose exceptions land in the catch below.
                if (!legacyShape(json)) return fromJson(json)
                // Upgrade a 0.1.x file, keep its original text and store the new shape.
                val migrated = fromJson(upgradeLegacy(json, Keys.legacyPin(ctx)))
                // The exact 0.1.x text is stored before save replaces config.json; an exception
                // from either call is caught below and leads to recover.
                preserveLegacy(ctx, text, json, migrated)
                save(ctx, migrated)
                migrated
            } catch (e: Exception) {
                // recover can itself throw when the rename fails, and that exception then escapes
                // load.
                recover(ctx, file, "parse failed", e)
            }
        }

        @Synchronized
        fun save(ctx: Context, c: Config) {
            val json = c.toJson()
            // The result is discarded: the call only makes save reject a config that load would
            // later quarantine.
            fromJson(json)
            // The size check runs on the exact bytes that get written, with two-space indentation
            // included.
            val content = json.toString(2).toByteArray(Charsets.UTF_8)
            require(content.size <= MAX_CONFIG_BYTES) {
                "config exceeds $MAX_CONFIG_BYTES bytes"
            }
            atomicWrite(file(ctx), content)
        }

        /** Explain why [c] exceeds the remote, folder or size limits, or null if it doesn't. */
        fun overLimit(c: Config): String? = when {
            // The branches are checked in order, so only the first exceeded limit is reported; 300
            // folders with 10 remotes gives the folder message.
            c.remotes.size > MAX_REMOTES -> "Too many remotes; the limit is $MAX_REMOTES."
            c.folders.size > MAX_FOLDERS -> "Too many folders; the limit is $MAX_FOLDERS."
            c.toJson().toString(2).toByteArray(Charsets.UTF_8).size > MAX_CONFIG_BYTES ->
                "Configuration is too large; the limit is $MAX_CONFIG_BYTES bytes."
            else -> null
        }

        /**
         * Legacy means no "remotes" key and a "remote" value that is a JSON object.
         */
        fun legacyShape(o: JSONObject): Boolean =
            !o.has("remotes") && o.optJSONObject("remote") != null

        /**
         * Upgrade the single-remote 0.1.x configuration shape. A remote and
         * folders that no longer pass validation are omitted. The caller must
         * preserve the original file and tell the user.
         */
        fun upgradeLegacy(o: JSONObject, pin: String): JSONObject {
            val r = o.getJSONObject("remote")
            // " [::1] " becomes "::1": trimmed, brackets removed only when both are present, then
            // trimmed again. The host also becomes the remote's name, so nameAllowed must accept
            // it.
            val host = r.optString("host").trim().removeSurrounding("[", "]").trim()
            // optInt falls back to 22 when "port" is absent or cannot be read as a number.
            val port = r.optInt("port", 22)
            val user = r.optString("user")
            val candidateRemote = Remote(host, host, port, user, pin)
            // Yields at most one remote, named after its host.
            val remotes = if (RemoteRules.nameAllowed(host) &&
                    RemoteRules.hostAllowed(host) &&
                    RemoteRules.userAllowed(user) &&
                    port in 1..65535) {
                // A pin that fails validation is dropped instead of the remote.
                listOf(if (RemoteRules.hostKeyAllowed(candidateRemote)) candidateRemote
                else candidateRemote.copy(hostKey = ""))
            } else emptyList()

            val folders = ArrayList<Folder>()
            val oldFolders = o.optJSONArray("folders") ?: JSONArray()
            for (index in 0 until oldFolders.length()) {
                // With no valid remote, every folder is dropped. Folders past MAX_FOLDERS are
                // dropped too, and preserveLegacy counts both kinds as omitted.
                if (remotes.isEmpty() || folders.size >= MAX_FOLDERS) break
                // A folder entry that is not an object throws here, so load quarantines the whole
                // file.
                val folderJson = oldFolders.getJSONObject(index)
                val excludesJson = folderJson.optJSONArray("excludes") ?: JSONArray()
                // remoteName is the host, matching the single remote's name; the old "remote" key
                // supplies the remote path.
                val candidate = Folder(
                    folderJson.optString("name"),
                    folderJson.optString("local"),
                    host,
                    folderJson.optString("remote"),
                    folderJson.optBoolean("delete", false),
                    (0 until excludesJson.length()).map { excludesJson.getString(it) })
                // Each candidate is checked for conflicts only against folders already accepted,
                // so of two clashing folders the earlier one is kept.
                if (FolderRules.nameAllowed(candidate.name) &&
                        FolderRules.localPathAllowed(candidate.local) &&
                        FolderRules.remotePathAllowed(candidate.remotePath) &&
                        FolderRules.excludesAllowed(candidate.excludes) &&
                        FolderRules.destinationConflict(
                            Config(remotes, folders = folders), candidate, folderIndex = -1) == null) {
                    folders += candidate
                }
            }

            val oldSchedule = o.optJSONObject("schedule") ?: JSONObject()
            val enabled = oldSchedule.optBoolean("enabled", false)
            // Intervals below 15 minutes are raised to the minimum.
            val intervalMinutes = oldSchedule.optInt("intervalMinutes", 120).coerceAtLeast(Schedule.MIN_INTERVAL_MINUTES)
            // Returns JSON rather than a Config, so load still runs the result through fromJson.
            return Config(
                remotes,
                Schedule(enabled, intervalMinutes,
                    oldSchedule.optBoolean("wifiOnly", true),
                    oldSchedule.optBoolean("requireCharging", false)),
                folders).toJson()
        }

        /**
         * The original text is always written, but the recovery note only when the remote or some
         * folders were dropped.
         */
        private fun preserveLegacy(ctx: Context, text: String, old: JSONObject, migrated: Config) {
            val source = legacyFile(ctx)
            atomicWrite(source, text.toByteArray(Charsets.UTF_8))
            val oldFolders = old.optJSONArray("folders")?.length() ?: 0
            // An empty or absent old host does not count as an omitted remote, even though no
            // remote survives.
            val remoteOmitted = (old.optJSONObject("remote")?.optString("host") ?: "").isNotEmpty() &&
                    migrated.remotes.isEmpty()
            // Five old folders with three kept gives "2 unsafe folder mapping(s)".
            val foldersOmitted = oldFolders - migrated.folders.size
            if (!remoteOmitted && foldersOmitted == 0) return
            val omitted = buildList {
                if (remoteOmitted) add("the invalid remote")
                if (foldersOmitted > 0) add("$foldersOmitted unsafe folder mapping(s)")
            }.joinToString(" and ")
            val note = "The 0.1.x configuration was upgraded with omissions: $omitted. " +
                    "The exact original was preserved as ${legacyFile(ctx).name}."
            // This shares the recovery file with reset messages, so recoveryMessage shows it,
            // replacing any earlier note.
            atomicWrite(recoveryFile(ctx), "$note\n".toByteArray(Charsets.UTF_8))
        }

        /** Validate and build a config from its JSON form. */
        fun fromJson(o: JSONObject): Config {
            // Missing keys and unknown keys are both errors.
            requireFields(o, setOf("remotes", "schedule", "folders"))
            val remotesJson = o.getJSONArray("remotes")
            // Counts are checked before any entries are built.
            require(remotesJson.length() <= MAX_REMOTES) { "too many remotes" }
            val remotes = (0 until remotesJson.length()).map { index ->
                val item = remotesJson.getJSONObject(index)
                requireFields(item, setOf("name", "host", "port", "user", "hostKey"))
                Remote(
                    string(item, "name"), string(item, "host"), integer(item, "port"),
                    string(item, "user"), string(item, "hostKey"))
            }
            // Unique names keep remote() and the remoteName lookups below unambiguous.
            require(remotes.map { it.name }.distinct().size == remotes.size) { "remote names must be unique" }
            require(remotes.all { RemoteRules.nameAllowed(it.name) }) { "remote name is invalid" }
            require(remotes.all { RemoteRules.hostAllowed(it.host) }) { "remote host is invalid" }
            require(remotes.all { RemoteRules.userAllowed(it.user) }) { "remote user is invalid" }
            require(remotes.all { it.port in 1..65535 }) { "remote port must be between 1 and 65535" }
            require(remotes.all { RemoteRules.hostKeyAllowed(it) }) { "remote host key is invalid" }

            val scheduleJson = o.getJSONObject("schedule")
            requireFields(scheduleJson, setOf("enabled", "intervalMinutes", "wifiOnly", "requireCharging"))
            val intervalMinutes = integer(scheduleJson, "intervalMinutes")
            // The interval is the only schedule value with a range check.
            require(intervalMinutes >= Schedule.MIN_INTERVAL_MINUTES) { "schedule interval must be at least 15 minutes" }
            val folderJson = o.getJSONArray("folders")
            require(folderJson.length() <= MAX_FOLDERS) { "too many folders" }
            val folders = (0 until folderJson.length()).map { index ->
                val item = folderJson.getJSONObject(index)
                requireFields(item, setOf("name", "local", "remoteName", "remotePath", "delete", "excludes"))
                val excludesJson = item.getJSONArray("excludes")
                require(excludesJson.length() <= 64) { "too many folder excludes" }
                val excludes = (0 until excludesJson.length()).map { exclude ->
                    val value = excludesJson.get(exclude)
                    require(value is String) { "folder exclude must be a string" }
                    value
                }
                Folder(
                    string(item, "name"), string(item, "local"), string(item, "remoteName"),
                    string(item, "remotePath"), bool(item, "delete"), excludes)
            }
            require(folders.all { FolderRules.nameAllowed(it.name) }) { "folder name is invalid" }
            require(folders.all { FolderRules.localPathAllowed(it.local) }) { "folder local path is invalid" }
            require(folders.all { FolderRules.remotePathAllowed(it.remotePath) }) { "folder remote path is invalid" }
            val remoteNames = remotes.mapTo(hashSetOf()) { it.name }
            // Every folder must name a remote defined in this same file.
            require(folders.all { it.remoteName in remoteNames }) { "folder refers to a missing remote" }
            require(folders.all { FolderRules.excludesAllowed(it.excludes) }) { "folder exclude is invalid" }
            val config = Config(
                remotes,
                Schedule(
                    bool(scheduleJson, "enabled"), intervalMinutes,
                    bool(scheduleJson, "wifiOnly"), bool(scheduleJson, "requireCharging")),
                folders)
            // The cross-folder destination check runs last, on the fully built config.
            require(FolderRules.firstDestinationConflict(config) == null) {
                "folder remote destinations conflict"
            }
            return config
        }

        private fun requireFields(o: JSONObject, expected: Set<String>) {
            // Missing keys are reported before unexpected ones, and only the first offending name
            // appears in the message.
            expected.firstOrNull { !o.has(it) }?.let { throw IllegalArgumentException("missing config field: $it") }
            o.keys().asSequence().firstOrNull { it !in expected }
                ?.let { throw IllegalArgumentException("unexpected config field: $it") }
        }

        /**
         * These helpers check the type exactly: a numeric string for "port", or "true" for a
         * boolean, is rejected rather than converted.
         */
        private fun string(o: JSONObject, name: String): String =
            o.get(name).let { require(it is String) { "$name must be a string" }; it }

        private fun integer(o: JSONObject, name: String): Int =
            o.get(name).let { require(it is Int) { "$name must be an integer" }; it }

        private fun bool(o: JSONObject, name: String): Boolean =
            o.get(name).let { require(it is Boolean) { "$name must be a boolean" }; it }

        /** A user-facing explanation of the last automatic configuration reset. */
        fun recoveryMessage(ctx: Context): String {
            val file = recoveryFile(ctx)
            return try {
                // Reads at most 4096 bytes. A missing file means no message; other read errors
                // reach the caller.
                AtomicFile(file).openRead().use { readText(it, 4096) }
            } catch (_: FileNotFoundException) {
                ""
            }
        }

        /** Delete the recovery message. */
        fun clearRecoveryMessage(ctx: Context) {
            // AtomicFile.delete removes the file together with any backup AtomicFile keeps for it.
            AtomicFile(recoveryFile(ctx)).delete()
        }

        private fun recover(ctx: Context, source: File, what: String, error: Exception): Config {
            val quarantined = quarantine(source)
            // The reason is flattened to one line of at most 300 characters so the stored message
            // stays a single line.
            val reason = (error.message ?: error.javaClass.simpleName)
                .replace('\n', ' ').replace('\r', ' ').take(300)
            val message = "Configuration $what and was reset. The original file was preserved " +
                    "as ${quarantined.name}. Reason: $reason"
            atomicWrite(recoveryFile(ctx), "$message\n".toByteArray(Charsets.UTF_8))
            return Config()
        }

        /**
         * Tries name.broken, then name.broken.1, name.broken.2 and so on, so earlier quarantined
         * files are never overwritten.
         */
        internal fun quarantine(source: File): File {
            var generation = 0
            while (true) {
                val suffix = if (generation == 0) ".broken" else ".broken.$generation"
                val target = File(source.parentFile, source.name + suffix)
                if (!target.exists()) {
                    // renameTo reports failure by returning false, which becomes an exception so
                    // recover never claims a preserved file that does not exist.
                    if (source.renameTo(target)) return target
                    throw IllegalStateException("could not preserve unreadable ${source.name}")
                }
                generation++
            }
        }
    }
}
