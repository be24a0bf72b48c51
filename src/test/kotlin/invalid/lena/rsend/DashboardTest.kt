package invalid.lena.rsend

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DashboardTest : OnPhone() {
    @Test fun launchShowsTheSavedSetup() {
        Config.save(app, Config(listOf(Remote("box", "h.example", 22, "me")),
            folders = listOf(Folder("Photos", "/sdcard/DCIM", "box", "backup/photos", delete = true))))
        val screen = shown(dashboard())
        listOf("Last sync: never", "Identity key  Not created, tap to create", "Schedule  Off, job none",
            "(+)  All-files access  Granted", "(-)  Notifications  Tap to grant",
            "(-)  Battery  Optimized, tap to fix", "box  me@h.example:22  no pin",
            "Photos  /sdcard/DCIM -> box:backup/photos  mirror", "v0.2.1",
        ).forEach { assertTrue("$it in\n$screen", it in screen) }
    }

    @Test fun permissionRowsOpenTheirSettings() {
        val main = dashboard()
        shadowOf(app).checkActivities(true)
        // No screen can open: every intent fails, and the user is told.
        click(main, R.id.rowAllFiles)
        assertEquals("This settings screen is not available on this device.", toast())
        // Only the general list exists: the app-specific screen falls through to it.
        val general = Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION)
        val settings = ComponentName("com.android.settings", "Settings")
        shadowOf(app.packageManager).apply {
            addActivityIfNotPresent(settings)
            addIntentFilterForActivity(settings, IntentFilter(general.action).apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        click(main, R.id.rowAllFiles)
        assertEquals(general.action, shadowOf(main).nextStartedActivity.action)
        // Notifications are asked for at run time from API 33.
        shadowOf(app).checkActivities(false)
        click(main, R.id.rowNotif)
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
            shadowOf(main).nextStartedActivityForResult.intent.action)
    }
}
