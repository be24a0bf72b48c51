package invalid.lena.rsend

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ConfigTest : OnPhone() {
    private val file get() = File(app.filesDir, "config.json")

    @Test fun legacyConfigIsUpgradedKeepingTheOriginal() {
        val legacy = """{"remote": {"host": " [::1] ", "port": 2222, "user": "me"},
            "folders": [{"name": "Docs", "local": "/sdcard/Docs", "remote": "docs"},
                        {"name": "Escape", "local": "/sdcard/x", "remote": "../etc"}],
            "schedule": {"enabled": true, "intervalMinutes": 5}}"""
        file.writeText(legacy)
        dashboard()
        val notice = text(dialog("Configuration recovered"))
        assertTrue(notice, "omissions: 1 unsafe folder mapping(s)" in notice)
        assertEquals(legacy, File(app.filesDir, "config.json.0.1").readText())
        val cfg = Config.load(app)
        assertEquals(listOf(Remote("::1", "::1", 2222, "me")), cfg.remotes)
        assertEquals(listOf(Folder("Docs", "/sdcard/Docs", "::1", "docs")), cfg.folders)
        assertEquals(Schedule(true, 15), cfg.schedule)
    }

    @Test fun corruptConfigIsQuarantinedAndTheNoticeClearedByOk() {
        file.writeText("{\"remotes\": [")
        val main = dashboard()
        val notice = dialog("Configuration recovered")
        assertTrue(text(notice), "preserved as config.json.broken" in text(notice))
        assertFalse(file.exists())
        assertTrue(File(app.filesDir, "config.json.broken").exists())
        press(notice)
        assertEquals("", Config.recoveryMessage(app))
        assertTrue("No remotes yet." in shown(main))
    }
}
