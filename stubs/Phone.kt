// Stand-in for what the phone gives the app, set up on Robolectric's host: the native library
// folder with the two bundled executables (libxrsync.so is Debian's rsync, libxrsh.so is
// stubs/rsh), a primary shared storage volume, and the device keystore (stubs/AndroidKeyStore.kt).
package stubs

import android.app.Application
import android.os.UserHandle
import android.os.storage.StorageManager
import java.io.File
import java.nio.file.Files
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.StorageVolumeBuilder

object Phone {
    /** Sets up [app]'s phone and returns the root of its shared storage, new and empty. */
    fun boot(app: Application): File {
        val libs = File(app.dataDir, "lib").apply { mkdirs() }
        link(File(libs, "libxrsync.so"), File("/usr/bin/rsync"))
        link(File(libs, "libxrsh.so"), File("stubs/rsh").absoluteFile)
        app.applicationInfo.nativeLibraryDir = libs.absolutePath

        // Robolectric keeps this folder for the whole run; each boot empties it.
        val storage = ShadowEnvironment.addExternalDir("emulated/0")
        storage.deleteRecursively(); storage.mkdirs()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primary", storage, "Internal shared storage", UserHandle.of(0), "mounted")
                .setIsPrimary(true).setIsEmulated(true).build()
        )
        AndroidKeyStore.register()
        return storage
    }

    private fun link(link: File, target: File) {
        check(target.canExecute()) { "$target is missing; see the README" }
        if (!link.exists()) Files.createSymbolicLink(link.toPath(), target.toPath())
    }
}
