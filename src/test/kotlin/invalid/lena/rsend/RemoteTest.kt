package invalid.lena.rsend

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class RemoteTest : OnPhone() {
    @Test fun saveChecksEachFieldAndRemoveSparesUsedRemotes() {
        Config.save(app, Config(listOf(Remote("a", "h1", 22, "u"), Remote("b", "h2", 22, "u"), Remote("spare", "h3", 22, "u")),
            folders = listOf(Folder("one", "/x", "a", "data"), Folder("two", "/y", "b", "data"))))
        val main = dashboard()
        click(main, R.id.btnAddRemote)
        val add = next<RemoteActivity>(main)
        fun save(screen: RemoteActivity, name: String, host: String, port: String, user: String): String {
            fill(screen, R.id.name to name, R.id.host to host, R.id.port to port, R.id.user to user)
            click(screen, R.id.save)
            return status(screen)
        }
        assertEquals("Port must be between 1 and 65535.", save(add, "n", "h", "0", "u"))
        assertEquals("Host must be a hostname or IP address without brackets.", save(add, "n", "-h", "22", "u"))
        assertEquals("User may contain letters, digits, dot, underscore, and hyphen.", save(add, "n", "h", "22", "u v"))
        assertEquals("A remote named \"b\" already exists.", save(add, "b", "h", "22", "u"))

        val edit = openRow<RemoteActivity>(main, R.id.remotes, 0)
        assertEquals("This endpoint would make folder \"one\" conflict with folder \"two\".", save(edit, "a", "h2", "22", "u"))
        save(edit, "c", "h1", "22", "u")
        assertTrue(edit.isFinishing)
        assertEquals(listOf("c", "b"), Config.load(app).folders.map { it.remoteName })

        val used = openRow<RemoteActivity>(main, R.id.remotes, 1)
        click(used, R.id.removeRemote)
        assertEquals("Cannot remove: 1 folder(s) sync to this remote.", status(used))
        click(openRow<RemoteActivity>(main, R.id.remotes, 2), R.id.removeRemote)
        assertEquals(listOf("c", "b"), Config.load(app).remotes.map { it.name })
        assertFalse(used.isFinishing)
    }
}
