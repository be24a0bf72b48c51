package invalid.lena.rsend

import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class KeyTest : OnPhone() {
    @Test fun generateShowsTheKeyAndStoresItEncrypted() {
        val main = dashboard()
        val pub = generateKey(main)
        assertTrue(pub, pub.startsWith("ssh-ed25519 "))
        check(dialog("ssh-ed25519").findViewById<android.view.View>(R.id.btnCopyKey)!!.performClick())
        assertEquals(pub, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        val stored = File(app.filesDir, "id_ed25519.enc").readBytes().toString(Charsets.ISO_8859_1)
        assertFalse(stored.contains("PRIVATE KEY"))
        assertEquals(pub, Keys.publicKeyText(app))
    }

    @Test fun importReplacesTheKeyOnlyWithAValidFile() {
        val main = dashboard()
        val first = generateKey(main)
        val dir = File(app.cacheDir, "import").apply { mkdirs() }
        Sshd.run("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", "$dir/id")
        File(dir, "junk").writeText("not a key\n")

        fun import(file: String) {
            dialog("Identity key").findViewById<android.view.View>(R.id.btnImportKey)!!.performClick()
            press(dialog("Replace identity key?"))
            val picker = shadowOf(main).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
            shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(dir, file))))
        }
        import("id")
        val second = File(dir, "id.pub").readText().trim()
        dialog(second).dismiss()
        assertEquals("Key imported.", toast())
        assertNotEquals(first, second)

        click(main, R.id.rowKey)
        import("junk")
        dialog("Import failed")
        assertEquals(second, Keys.publicKeyText(app))
    }
}
