package invalid.lena.rsend

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ConnectionTest : OnPhone() {
    private val sshd = Sshd()

    @After fun stopServer() = sshd.close()

    @Test fun testConnectionPinsAndWatchesTheHostKey() {
        val main = dashboard()
        click(main, R.id.btnAddRemote)
        val screen = next<RemoteActivity>(main)
        testConnection(screen, sshd)
        assertEquals("No key yet. Generate one on the main screen and add it to the server first.", status(screen))

        sshd.authorize(generateKey(main))
        testConnection(screen, sshd)
        val verify = dialog("Verify host key")
        assertTrue(text(verify), "ssh-ed25519 ${sshd.fingerprint()}" in text(verify))
        press(verify)
        assertEquals("Host key pinned. Connection OK.", status(screen))
        val first = Config.load(app).remotes.single().hostKey
        assertTrue(first, first.startsWith("[127.0.0.1]:${sshd.port} ssh-ed25519 "))
        assertTrue("box  ${sshd.user}@127.0.0.1:${sshd.port}  pinned" in shown(dashboard()))

        testConnection(screen, sshd)
        assertEquals("Connection OK. Host key unchanged.", status(screen))

        val old = sshd.fingerprint()
        sshd.stop(); sshd.newHostKey(); sshd.start()
        testConnection(screen, sshd)
        val changed = dialog("HOST KEY CHANGED")
        assertTrue(text(changed), "Pinned:\nssh-ed25519 $old\n\nPresented:\nssh-ed25519 ${sshd.fingerprint()}" in text(changed))
        press(changed)
        val second = Config.load(app).remotes.single().hostKey
        assertTrue(second != first && second.startsWith("[127.0.0.1]:${sshd.port} ssh-ed25519 "))

        sshd.stop()
        testConnection(screen, sshd)
        assertTrue(status(screen), status(screen).startsWith("Connection failed:\nrsh: unreachable:"))
    }
}
