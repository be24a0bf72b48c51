/*
 * Runs whole syncs against a local Sshd. The app's screens create a key and pin remote "box", the
 * test writes the folders and Config, then Sync now or the scheduler sends them. Results are read
 * from the dashboard, notifications, SyncLog and the server's folder. Other cases check each
 * refusal before a run starts: missing setup, no all-files access, a metered network, and a
 * scheduled run skipped without storage access. A new server comes with each test instance and is
 * closed after each test.
 */
package invalid.lena.rsend

import android.app.AppOpsManager
import android.app.Notification
import android.app.NotificationManager
import android.os.Process
import android.widget.Button
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SyncTest : OnPhone() {
    private val sshd = Sshd()

    @After fun stopServer() = sshd.close()

    /** Through the app: a key, the pinned remote "box"; folders A (add only) and B (mirror). */
    private fun ready(): MainActivity {
        val main = dashboard()
        // The app's new key is authorized on the server before the remote is added and tested.
        sshd.authorize(generateKey(main))
        click(main, R.id.btnAddRemote)
        testConnection(next(main), sshd)
        // Accepting the host key dialog is what pins "box".
        press(dialog("Verify host key"))
        for (name in listOf("A", "B")) File(storage, "$name/sub").mkdirs()
        listOf("A/a1", "A/sub/a2", "B/b1", "B/b2").forEach { File(storage, it).writeText(it) }
        Config.save(app, Config.load(app).copy(folders = listOf(
            Folder("A", "$storage/A", "box", "${sshd.dir}/A"),
            Folder("B", "$storage/B", "box", "${sshd.dir}/B/", delete = true))))
        return main
    }

    /**
     * Sets the MANAGE_EXTERNAL_STORAGE app op for this uid through Robolectric's shadow: allowed
     * when granted, errored when not.
     */
    private fun allFiles(granted: Boolean) = shadowOf(app.getSystemService(AppOpsManager::class.java)).setMode(
        AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, Process.myUid(), app.packageName,
        if (granted) AppOpsManager.MODE_ALLOWED else AppOpsManager.MODE_ERRORED)

    /**
     * The text of every notification posted so far.
     */
    private fun notices() = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.map { it.extras.getString(Notification.EXTRA_TEXT) }

    /**
     * The status is inside \Q…\E, so "ok (1 deleted)" matches its parentheses literally. The digit
     * groups only require the two-digit time stamp shape.
     */
    private fun lastSync(main: MainActivity, status: String) =
        until { shown(main).lines()[1].matches(Regex("Last sync: \\d\\d-\\d\\d \\d\\d:\\d\\d \\Q$status\\E")) }

    @Test fun syncNowSendsTheFoldersMirrorsDeletionsAndReportsFailures() {
        val main = ready()
        onWifi()
        click(main, R.id.btnSync)
        assertEquals("Sync started.", toast())
        // The screen may be caught at either stage of the run, so both texts are accepted.
        until { Regex("Syncing [AB] \\([12]/2\\)|Starting sync\\.\\.\\.").containsMatchIn(shown(main)) }
        assertFalse(main.findViewById<Button>(R.id.btnSync).isEnabled)
        lastSync(main, "ok")
        listOf("A/a1", "A/sub/a2", "B/b1", "B/b2").forEach { assertEquals(it, File(sshd.dir, it).readText()) }

        // A has no delete, so a1 stays on the server. B mirrors, so b1 goes, and the status counts
        // 1 deletion.
        File(storage, "A/a1").delete(); File(storage, "B/b1").delete()
        click(main, R.id.btnSync)
        lastSync(main, "ok (1 deleted)")
        assertTrue(File(sshd.dir, "A/a1").exists())
        assertFalse(File(sshd.dir, "B/b1").exists())
        assertTrue("Sync ok. Mirror deleted 1 item(s) on the server." in notices())

        // With the server down, both folders fail. B is skipped because "box" already failed for A
        // in this run.
        sshd.stop()
        click(main, R.id.btnSync)
        lastSync(main, "FAILED: A, B")
        assertTrue("error: remote \"box\" was unreachable earlier this run, skipped" in SyncLog(app).text())
        assertTrue("Sync failed. Open the app and check the log." in notices())
    }

    @Test fun syncNowRefusesUntilItCanRun() {
        val main = dashboard()
        fun refused(message: String) { click(main, R.id.btnSync); assertEquals(message, toast()) }
        refused("Set up a key, a pinned remote, and at least one folder first.")
        generateKey(main)
        // A key, a pinned remote and a folder now exist, so the next refusals are about access and
        // network.
        Config.save(app, Config(listOf(pinned("box")), folders = listOf(Folder("", storage.path, "box", "a"))))
        allFiles(false)
        refused("Grant all-files access first, or rsend cannot read your folders.")
        allFiles(true)
        // onWifi has not been called yet, and the default schedule refuses this metered network.
        refused("This network is metered and the schedule is set to unmetered only. Connect to Wi-Fi, or turn that off under Schedule.")
        // None of the refusals enqueued the unique "sync-now" work.
        assertEquals(emptyList<Any>(), WorkManager.getInstance(app).getWorkInfosForUniqueWork("sync-now").get())
    }

    @Test fun scheduledSyncRunsOnceItsNetworkIsThere() {
        val main = ready()
        Config.save(app, Config.load(app).copy(schedule = Schedule(enabled = true, intervalMinutes = 60)))
        Scheduler.apply(app)
        // onWifi is repeated on every poll until the scheduled run records a result.
        until { onWifi(); LastSync.get(app) != "never" }
        // A new dashboard must show the stored result.
        lastSync(dashboard(), "ok")
        assertTrue(File(sshd.dir, "B/b2").exists())
        assertTrue("sync finished ok=true" in SyncLog(app).text())
    }

    @Test fun scheduledSyncIsSkippedWithoutStorageAccess() {
        generateKey(dashboard())
        Config.save(app, Config(listOf(pinned("box")), Schedule(enabled = true, intervalMinutes = 60),
            listOf(Folder("", storage.path, "box", "a"))))
        allFiles(false)
        Scheduler.apply(app)
        until { onWifi(); LastSync.get(app) != "never" }
        assertTrue(LastSync.get(app).endsWith(" SKIPPED: all-files access not granted"))
        assertTrue("sync skipped: all-files access not granted" in SyncLog(app).text())
    }

    @Test fun logScreenShowsTheRunAndClears() {
        val main = ready()
        onWifi()
        click(main, R.id.btnSync)
        lastSync(main, "ok")
        click(main, R.id.btnLog)
        val log = next<LogActivity>(main)
        fun shows(text: String) = until { text in shown(log) }
        shows("sync finished ok=true")
        SyncLog(app).line("a later line")
        click(log, R.id.refresh)
        shows("a later line")
        click(log, R.id.clear)
        // After clearing, only the heading, "No log yet." and the Refresh button remain.
        shows("Log\nNo log yet.\nRefresh")
    }
}
