/*
 * Tests the stored parts of the app against the app given by OnPhone: Config's save, load,
 * quarantine of bad files and legacy upgrade, the KeyVault cipher, Keys' pin check, and SyncLog
 * and LastSync. Each case compares exact message text, so rewording any of those messages fails
 * these tests.
 */
package invalid.lena.rsend

import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class StoreTest : OnPhone() {
    /**
     * The one good config that each refusal case copies and breaks in a single way: remote "a" on
     * port 22, and one folder that points to "a".
     */
    private val valid = Config(listOf(Remote("a", "h", 22, "u")), folders = listOf(Folder("", "/l", "a", "x")))

    /**
     * Checks both the exception type and the exact message, so save must refuse with
     * IllegalArgumentException before it writes anything.
     */
    private fun refused(message: String, config: Config) {
        val error = assertThrows(IllegalArgumentException::class.java) { Config.save(app, config) }
        assertEquals(message, error.message)
    }

    @Test fun saveRefusesWhatLoadWouldReject() {
        Config.save(app, valid)
        // Adding the list to itself gives two remotes that are both named "a".
        refused("remote names must be unique", valid.copy(remotes = valid.remotes + valid.remotes))
        refused("folder refers to a missing remote", valid.copy(folders = listOf(Folder("", "/l", "b", "x"))))
        refused("schedule interval must be at least 15 minutes", valid.copy(schedule = Schedule(intervalMinutes = 14)))
        // The new destination x/y lies inside the existing x on the same remote "a".
        refused("folder remote destinations conflict", valid.copy(folders = valid.folders + Folder("", "/m", "a", "x/y")))
        // The four refused saves must leave the first save untouched on disk.
        assertEquals(valid, Config.load(app))
        // (0..64) makes 65 remotes, one over the limit. overLimit returns the message instead of
        // throwing.
        assertEquals("Too many remotes; the limit is 64.",
            Config.overLimit(Config((0..64).map { Remote("r$it", "h$it", 22, "u") })))
    }

    @Test fun loadQuarantinesEachBadFileUnderANewName() {
        val file = File(app.filesDir, "config.json")
        // The port is written as the string "22", not as a number.
        val typed = valid.toJson().apply { getJSONArray("remotes").getJSONObject(0).put("port", "22") }
        file.writeText(typed.toString())
        assertEquals(Config(), Config.load(app))
        assertTrue(Config.recoveryMessage(app).endsWith("Reason: port must be an integer\n"))
        // A second bad file. It must go to config.json.broken.1, and the earlier
        // config.json.broken must keep the typed file it already holds.
        file.writeText(valid.toJson().put("extra", 1).toString())
        Config.load(app)
        assertTrue(Config.recoveryMessage(app).contains("config.json.broken.1. Reason: unexpected config field: extra"))
        assertEquals(typed.toString(), File(app.filesDir, "config.json.broken").readText())
    }

    @Test fun legacyUpgradeDropsAnInvalidRemoteWithItsFolders() {
        // An old single-remote file whose host starts with "-".
        val legacy = JSONObject("""{"remote": {"host": "-bad", "user": "me"}, "folders": [{"local": "/l", "remote": "x"}]}""")
        // Dropping the invalid remote also drops the folder that used it, which leaves a default
        // Config.
        assertEquals(Config(), Config.fromJson(Config.upgradeLegacy(legacy, "")))
        File(app.filesDir, "config.json").writeText(legacy.toString())
        Config.load(app)
        assertTrue(Config.recoveryMessage(app).contains("omissions: the invalid remote and 1 unsafe folder mapping(s)"))
    }

    @Test fun keyVaultRefusesChangedOrCutData() {
        val sealed = KeyVault.encrypt("secret".toByteArray())
        assertArrayEquals("secret".toByteArray(), KeyVault.decrypt(sealed))
        assertTrue(sealed.size - 6 <= 64)
        // Changing one byte, cutting the last byte, or keeping only the first 12 bytes must each
        // throw instead of returning plaintext.
        assertThrows(Exception::class.java) { KeyVault.decrypt(sealed.copyOf().also { it[20] = (it[20] + 1).toByte() }) }
        assertThrows(Exception::class.java) { KeyVault.decrypt(sealed.copyOf(sealed.size - 1)) }
        assertThrows(Exception::class.java) { KeyVault.decrypt(sealed.copyOf(12)) }
    }

    @Test fun keysGiveRshNoUnpinnedRemote() {
        val error = assertThrows(IllegalArgumentException::class.java) { Keys.env(app, Remote("a", "h", 22, "u")) }
        assertEquals("remote is not pinned", error.message)
        // The refusal happens before any known_hosts file is written.
        assertFalse(File(app.filesDir, "known_hosts").exists())
    }

    @Test fun logRotatesAndShowsOneLinePerRecord() {
        val log = SyncLog(app)
        log.line("first\nsecond\u202e")
        // The newline and U+202E come out as escape text, so one record stays on one line.
        assertTrue(log.text().endsWith(" first\\nsecond\\u202e\n"))
        // 140 × 4000 is 560,000 characters, more than 512 × 1024 = 524,288, so the log must rotate
        // at least once.
        repeat(140) { log.line("x".repeat(4000)) }
        assertTrue(File(app.filesDir, "sync.log.1").exists())
        assertTrue(File(app.filesDir, "sync.log").length() <= 512 * 1024)
        assertTrue(log.text().startsWith("[older log omitted]\n"))
        LastSync.set(app, "FAILED: a\nb")
        // LastSync turns the newline into a space.
        assertTrue(LastSync.get(app).endsWith(" FAILED: a b"))
    }
}
