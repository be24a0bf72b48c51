package invalid.lena.rsend

import java.io.ByteArrayInputStream
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RulesTest {
    @Test fun folderFieldsRefuseControlCharactersAndPathsThatNameNoFolder() {
        assertTrue(FolderRules.nameAllowed(""))
        listOf("a\tb", "x".repeat(129)).forEach { assertFalse(FolderRules.nameAllowed(it)) }
        assertTrue(FolderRules.localPathAllowed("/sdcard/DCIM"))
        listOf("", "/", "//", "sdcard/DCIM", "/a\nb").forEach { assertFalse(it, FolderRules.localPathAllowed(it)) }
        listOf("backup", "/srv/backup/", "~/backup", "a/~").forEach { assertTrue(it, FolderRules.remotePathAllowed(it)) }
        listOf("", "/", "//", "~", "~/", "host:path", "./a", "a/./b", "a/..", "a\u0000b")
            .forEach { assertFalse(it, FolderRules.remotePathAllowed(it)) }
        assertTrue(FolderRules.excludesAllowed(listOf("*.tmp", ".cache/")))
        assertFalse(FolderRules.excludesAllowed(listOf("ok", "a\rb")))
        val dir = Files.createTempDirectory("source").toFile()
        assertTrue(FolderRules.sourceReadable(dir.path))
        assertFalse(FolderRules.sourceReadable(dir.resolve("file").apply { writeText("x") }.path))
        assertFalse(FolderRules.sourceReadable(dir.resolve("missing").path))
        dir.deleteRecursively()
    }

    @Test fun destinationsConflictOnOneServerWhenTreesMeetOrPathStylesDiffer() {
        val remotes = listOf(Remote("a", "h", 22, "u"), Remote("b", "h", 22, "v"), Remote("c", "h", 2222, "u"))
        fun config(vararg folders: Folder) = Config(remotes, folders = folders.toList())
        val base = Folder("", "/l", "a", "backup")
        fun conflict(other: Folder) = FolderRules.firstDestinationConflict(config(base, other)) != null
        assertTrue(conflict(base.copy(remotePath = "backup//")))
        assertTrue(conflict(base.copy(remoteName = "b", remotePath = "backup/x")))
        assertTrue(conflict(base.copy(remotePath = "~/other")))
        assertTrue(conflict(base.copy(remotePath = "/backup")))
        assertFalse(conflict(base.copy(remotePath = "backup2")))
        assertFalse(conflict(base.copy(remoteName = "c")))
        // An edited folder is not compared with its own entry.
        assertNull(FolderRules.destinationConflict(config(base), base.copy(remotePath = "backup/x"), 0))
        val many = config(base, base.copy(remotePath = "x"), base.copy(remotePath = "x/y"), base.copy(remotePath = "backup/z"))
        assertEquals(many.folders[0] to many.folders[3], FolderRules.firstDestinationConflict(many))
    }

    @Test fun hostKeyPinsNameTheirEndpointExactly() {
        val remote = Remote("r", "h", 22, "u", "h ssh-ed25519 AAAA")
        assertTrue(RemoteRules.hostKeyAllowed(remote))
        assertTrue(RemoteRules.hostKeyAllowed(remote.copy(port = 2222, hostKey = "[h]:2222 ssh-ed25519 AAAA")))
        listOf("h ssh-ed25519 AAAA comment", "h  ssh-ed25519 AAAA", "h ssh-dss AAAA", "h ssh-ed25519 !!", "[h]:22 ssh-ed25519 AAAA")
            .forEach { assertFalse(it, RemoteRules.hostKeyAllowed(remote.copy(hostKey = it))) }
        assertFalse(RemoteRules.hostKeyAllowed(remote.copy(port = 2222)))
    }

    @Test fun rsyncArgumentsAndOutputDecideTheOutcome() {
        val args = Rsync.args("/lib/rsh", Remote("r", "fe80::1", 22, "u"),
            Folder("", "/l", "r", "dst", delete = true, excludes = listOf("*.tmp")))
        assertEquals(listOf("-e", "/lib/rsh", "--exclude=*.tmp", "--delete-after", "/l/", "u@[fe80::1]:dst/"), args.drop(8))
        val logged = mutableListOf<String>()
        val tally = Rsync.tally(ByteArrayInputStream("send a\nsend b\ndel. c\nrsh: unreachable: x\r\nend".toByteArray())) { logged += it }
        assertEquals(Rsync.Tally(2, 1, true), tally)
        assertEquals(listOf("del. c", "rsh: unreachable: x", "end"), logged)
        val long = mutableListOf<String>()
        Rsync.boundedLines(ByteArrayInputStream(ByteArray(Rsync.MAX_OUTPUT_LINE_BYTES + 5) { 'x'.code.toByte() })) { long += it }
        assertTrue(long.single().endsWith("x [truncated]"))
        assertTrue(Rsync.succeeded(24, mirror = false))
        assertFalse(Rsync.succeeded(24, mirror = true))
    }
}
