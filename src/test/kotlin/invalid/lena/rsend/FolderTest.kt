package invalid.lena.rsend

import android.widget.CompoundButton
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class FolderTest : OnPhone() {
    @Test fun addFolderNeedsARemote() {
        click(dashboard(), R.id.btnAddFolder)
        assertEquals("Add a remote first.", toast())
    }

    @Test fun saveChecksPathsAndConflictsAndAsksBeforeMirroring() {
        val photos = File(storage, "DCIM").apply { mkdirs() }.path
        Config.save(app, Config(listOf(Remote("box", "h", 22, "u")), folders = listOf(Folder("Backup", photos, "box", "backup"))))
        val main = dashboard()
        click(main, R.id.btnAddFolder)
        val add = next<FolderEditActivity>(main)
        val unsafe = "Names, remote paths, and excludes cannot contain control characters; use a named remote directory without :, ., .., or a bare ~."
        listOf(
            "relative" to "music" to "Local path must be an absolute path below the filesystem root.",
            photos to "~" to unsafe,
            photos to "a/../b" to unsafe,
            photos to "backup/photos/" to "Remote destination conflicts with folder \"Backup\". Use separate trees and one path style per remote.",
        ).forEach { (paths, message) ->
            fill(add, R.id.local to paths.first, R.id.remotePath to paths.second)
            click(add, R.id.save)
            assertEquals(message, toast())
        }
        assertEquals(1, Config.load(app).folders.size)

        fill(add, R.id.name to "Photos", R.id.remotePath to "photos")
        add.findViewById<CompoundButton>(R.id.delete).isChecked = true
        click(add, R.id.save)
        assertEquals(1, Config.load(app).folders.size)
        press(dialog("Enable exact mirror?"))
        assertTrue(add.isFinishing)
        assertEquals(Folder("Photos", photos, "box", "photos", delete = true), Config.load(app).folders[1])

        click(openRow<FolderEditActivity>(main, R.id.folders, 0), R.id.removeFolder)
        assertTrue("Photos  $photos -> box:photos  mirror" in shown(dashboard()))
        assertEquals(listOf("Photos"), Config.load(app).folders.map { it.name })
    }
}
