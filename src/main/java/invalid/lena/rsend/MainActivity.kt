/*
 * Shows the app's sync setup as a dashboard and lets the user change it: the identity key, the
 * schedule, three permission rows, remotes, folders and a manual sync. Each refresh reads config,
 * last sync, key presence and any recovery notice on a background thread, then draws them on the
 * UI thread only if no newer refresh has started. Two WorkManager observers run alongside: one
 * tracks the scheduled job by Scheduler.NAME for the schedule line, and the other tracks the
 * manual job to drive the progress bar. Key generation and import run off the main thread, then
 * refresh the dashboard and reopen the key dialog.
 */
package invalid.lena.rsend

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlin.concurrent.thread

// Dashboard: identity key, schedule, permissions, remotes and folders, plus a
// manual sync button.
class MainActivity : AppCompatActivity() {

    /**
     * Bound once in onCreate; every later write to these views happens on the UI thread, from
     * observers, click handlers or runOnUiThread.
     */
    private lateinit var lastSync: TextView
    private lateinit var keyValue: TextView
    private lateinit var scheduleValue: TextView
    private lateinit var dotAllFiles: View
    private lateinit var valAllFiles: TextView
    private lateinit var dotNotif: View
    private lateinit var valNotif: TextView
    private lateinit var dotBattery: View
    private lateinit var valBattery: TextView
    private lateinit var remotes: LinearLayout
    private lateinit var folders: LinearLayout

    /**
     * Each refresh increments this. A background load draws only if the number it captured still
     * matches, so when two refreshes overlap (say onResume, then a finished sync), only the later
     * one's result reaches the screen.
     */
    private var generation = 0
    /**
     * Set by the first non-empty recovery notice, so later refreshes in this activity instance
     * don't stack a second dialog. It resets only when the activity is recreated.
     */
    private var recoveryShown = false
    /**
     * Last schedule drawn by draw, starting from a default Schedule. The periodic-job observer
     * redraws the schedule line from it without reloading config.
     */
    private var schedule = Schedule()
    /**
     * State name of the newest unfinished scheduled work, such as ENQUEUED or RUNNING, or "none"
     * when there is none.
     */
    private var jobState = "none"

    /**
     * Whatever the user answers, refresh redraws the notification row from the real permission
     * state.
     */
    private val notifPerm =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { refresh() }

    // Picks a key file to import.
    private val openKeyDoc = registerForActivityResult(
        ActivityResultContracts.OpenDocument(),
    ) { uri -> uri?.let { importKeyFrom(it) } }

    /**
     * Manual-sync widgets, switched between idle and busy only by observeSync.
     */
    private lateinit var syncBar: ProgressBar
    private lateinit var btnSync: Button
    private lateinit var syncStatus: TextView

    /**
     * Binds views, starts both WorkManager observers and wires every row. The dashboard contents
     * are drawn by refresh, which onResume triggers after this returns.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        fitSystemBars()

        lastSync = findViewById(R.id.lastSync)
        keyValue = findViewById(R.id.keyValue)
        scheduleValue = findViewById(R.id.scheduleValue)
        dotAllFiles = findViewById(R.id.dotAllFiles); valAllFiles = findViewById(R.id.valAllFiles)
        dotNotif = findViewById(R.id.dotNotif); valNotif = findViewById(R.id.valNotif)
        dotBattery = findViewById(R.id.dotBattery); valBattery = findViewById(R.id.valBattery)
        remotes = findViewById(R.id.remotes)
        folders = findViewById(R.id.folders)
        btnSync = findViewById(R.id.btnSync)
        syncBar = findViewById(R.id.syncBar)
        syncStatus = findViewById(R.id.syncStatus)
        findViewById<TextView>(R.id.appVersion).text = "v0.2.1"
        btnSync.setOnClickListener { syncNow() }
        // Observers registered with this activity as owner stop delivering once it is destroyed.
        observeSync()
        // Show the state of the periodic job next to the schedule.
        val syncWork = WorkManager.getInstance(this)
            .getWorkInfosForUniqueWorkLiveData(Scheduler.NAME)
        // Only updates jobState and redraws the schedule line from the cached schedule; config is
        // not reloaded here.
        syncWork.observe(this) { list ->
            val active = activeWork(list)
            jobState = active?.state?.name ?: "none"
            renderSchedule(schedule)
        }

        findViewById<LinearLayout>(R.id.rowKey).setOnClickListener { showKey() }
        findViewById<LinearLayout>(R.id.rowSchedule).setOnClickListener {
            startActivity(Intent(this, ScheduleActivity::class.java))
        }

        findViewById<LinearLayout>(R.id.rowAllFiles).setOnClickListener {
            openSettings(
                // App-specific screen first, then the general list.
                Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                    Uri.parse("package:$packageName")),
                Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION),
            )
        }
        findViewById<LinearLayout>(R.id.rowNotif).setOnClickListener {
            // Below API 33, notif() is always true, so older devices go straight to settings. On
            // 33 and up, the runtime prompt is used only while the permission is missing.
            if (Build.VERSION.SDK_INT >= 33 && !notif()) {
                notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                // App notification settings first, then the app details page.
                openSettings(
                    Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName),
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName"),
                    ),
                )
            }
        }
        findViewById<LinearLayout>(R.id.rowBattery).setOnClickListener {
            // Already exempt, so open only the general list, where the user can review or change
            // it.
            if (batteryUnrestricted()) {
                openSettings(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
            } else {
                // Ask directly, falling back to the full list.
                openSettings(
                    Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:$packageName"),
                    ),
                    Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
                )
            }
        }

        findViewById<Button>(R.id.btnAddRemote).setOnClickListener {
            // The add button passes -1, while draw passes the list position of an existing remote.
            startActivity(Intent(this, RemoteActivity::class.java).putExtra("index", -1))
        }
        findViewById<Button>(R.id.btnAddFolder).setOnClickListener {
            // A folder refers to a remote by name, so the folder editor is blocked while the
            // remote list is empty.
            if (Config.load(this).remotes.isEmpty()) {
                Toast.makeText(this, "Add a remote first.", Toast.LENGTH_LONG).show()
            } else {
                startActivity(Intent(this, FolderEditActivity::class.java).putExtra("index", -1))
            }
        }

        findViewById<Button>(R.id.btnLog).setOnClickListener {
            startActivity(Intent(this, LogActivity::class.java))
        }
    }

    // Now = one one-time run, enqueued under its own unique name so it runs
    // even when the schedule is Off. KEEP makes a second tap a no-op while a
    // manual sync is still pending or running.
    private fun syncNow() {
        // The checks run in order and each one that fails stops the sync with its own toast:
        // readiness, then storage access, then the metered-network rule.
        val cfg = Config.load(this)
        // syncReady is told whether a key exists; the toast names a key, a pinned remote and at
        // least one folder as the conditions.
        if (!cfg.syncReady(Keys.exists(this))) {
            Toast.makeText(
                this,
                "Set up a key, a pinned remote, and at least one folder first.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Fast-fail when storage access is gone, instead of walking every
        // folder only to fail the same way folder by folder.
        if (!allFiles()) {
            Toast.makeText(
                this,
                "Grant all-files access first, or rsend cannot read your folders.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Respect the schedule's unmetered-only setting, and say why nothing
        // happened instead of staying silent.
        if (cfg.schedule.wifiOnly &&
            getSystemService(ConnectivityManager::class.java).isActiveNetworkMetered
        ) {
            Toast.makeText(
                this,
                "This network is metered and the schedule is set to unmetered only. " +
                    "Connect to Wi-Fi, or turn that off under Schedule.",
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // The request itself carries no constraints; the checks above gate it.
        val req = OneTimeWorkRequest.Builder(SyncWorker::class.java)
            .build()
        // With KEEP, a request made while a sync-now job is enqueued or running is dropped, and
        // the earlier job continues.
        WorkManager.getInstance(this).enqueueUniqueWork(
            MANUAL_WORK_NAME, ExistingWorkPolicy.KEEP, req,
        )
        Toast.makeText(this, "Sync started.", Toast.LENGTH_SHORT).show()
    }

    // Observe the manual sync job: while it runs, show a progress bar and
    // per-folder status, disable the button (a second tap would KEEP-dedupe
    // anyway, but the disabled state makes the in-flight sync obvious), then
    // refresh the dashboard when it finishes.
    private fun observeSync() {
        val wm = WorkManager.getInstance(this)
        val liveWork = wm.getWorkInfosForUniqueWorkLiveData(MANUAL_WORK_NAME)
        // Fires on every change to this unique work's list, including the first delivery. With
        // nothing active, the else branch runs on that first emission too and calls refresh.
        liveWork.observe(this) { list ->
            val work = activeWork(list)
            if (work != null) {
                syncBar.visibility = View.VISIBLE
                syncStatus.visibility = View.VISIBLE
                btnSync.isEnabled = false
                btnSync.text = "Syncing..."
                val progress = work.progress
                val name = progress.getString(SyncWorker.KEY_FOLDER)
                // Progress stays empty until the worker reports, so both ints fall back to 0 and
                // the text reads "Starting sync...". With KEY_FOLDER Photos, index 2 and total 5,
                // it reads "Syncing Photos (2/5)".
                val i = progress.getInt(SyncWorker.KEY_INDEX, 0)
                val n = progress.getInt(SyncWorker.KEY_TOTAL, 0)
                syncStatus.text = when {
                    name != null && n > 0 -> "Syncing $name ($i/$n)"
                    else -> "Starting sync..."
                }
            } else {
                syncBar.visibility = View.GONE
                syncStatus.visibility = View.GONE
                btnSync.isEnabled = true
                btnSync.text = "Sync now"
                // After a run ends, this reloads last sync and the rest of the dashboard.
                refresh()
            }
        }
    }

    /**
     * Drops finished infos (succeeded, failed or cancelled) and picks the one with the highest
     * generation. Returns null when nothing is pending or running, which both observers treat as
     * idle.
     */
    private fun activeWork(list: List<WorkInfo>) = list
        .filter { !it.state.isFinished }
        .maxByOrNull { it.generation }

    override fun onResume() {
        super.onResume()
        // Re-reads everything when returning from settings, the editors or the schedule screen,
        // since any of them may have changed permissions or config.
        refresh()
    }

    // The marker is cleared only when the user acknowledges the notice.
    private fun showRecoveryNotice(message: String) {
        // refresh trims the message first, so a whitespace-only marker also counts as nothing to
        // report.
        if (recoveryShown || message.isEmpty()) return
        recoveryShown = true
        // Not cancelable, so back or an outside tap cannot close the dialog without going through
        // OK, which clears the stored message.
        AlertDialog.Builder(this)
            .setTitle("Configuration recovered")
            .setMessage(message)
            .setPositiveButton("OK") { _, _ -> Config.clearRecoveryMessage(this) }
            .setCancelable(false)
            .show()
    }

    private fun allFiles(): Boolean = Environment.isExternalStorageManager()

    /**
     * Below API 33 there is no runtime notification permission, so it counts as granted.
     */
    private fun notif(): Boolean =
        Build.VERSION.SDK_INT < 33 ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED

    private fun batteryUnrestricted(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    // Try each settings screen in order, falling through on
    // ActivityNotFoundException; toast if none of them can be opened.
    private fun openSettings(vararg intents: Intent) {
        // For example, all-files access first tries the app-specific screen. If that activity is
        // missing, the general list opens; if both are missing, the toast below appears.
        for (intent in intents) {
            try {
                startActivity(intent)
                return
            } catch (e: ActivityNotFoundException) {
                continue
            }
        }
        Toast.makeText(
            this,
            "This settings screen is not available on this device.",
            Toast.LENGTH_LONG,
        ).show()
    }

    private fun renderSchedule(s: Schedule) {
        // For example, enabled, 60 minutes, unmetered only, no charging, with job ENQUEUED, gives
        // "Every 60m, unmetered, job ENQUEUED". When disabled, only "Off" comes before the job
        // state.
        val base = if (!s.enabled) "Off"
        else "Every ${s.intervalMinutes}m" +
            (if (s.wifiOnly) ", unmetered" else "") +
            (if (s.requireCharging) ", charging" else "")
        scheduleValue.text = "$base, job $jobState"
    }

    /**
     * Snapshot built on the worker thread and passed whole to draw, so draw does none of the
     * config, last-sync, key or recovery reads itself.
     */
    private data class Dashboard(
        val cfg: Config,
        val lastSync: String,
        val keyExists: Boolean,
        val recovery: String,
    )

    private fun refresh() {
        /**
         * Captured before the thread starts, so the check in runOnUiThread compares against any
         * refresh begun after this one.
         */
        val gen = ++generation
        thread {
            // Scheduler and disk reads run off the main thread; the result is
            // drawn only if no newer refresh has started meanwhile.
            Scheduler.apply(this)
            val d = Dashboard(
                Config.load(this),
                LastSync.get(this),
                Keys.exists(this),
                Config.recoveryMessage(this).trim(),
            )
            runOnUiThread {
                // Skip drawing if the activity is finishing or destroyed, or if a newer refresh
                // has replaced this one.
                if (isFinishing || isDestroyed || gen != generation) return@runOnUiThread
                draw(d)
            }
        }
    }

    private fun draw(d: Dashboard) {
        val cfg = d.cfg
        lastSync.text = "Last sync: ${d.lastSync}"
        keyValue.text = if (d.keyExists) "Generated, tap to view" else "Not created, tap to create"
        // Cached so the job observer can keep redrawing with this schedule until the next refresh.
        schedule = cfg.schedule
        renderSchedule(cfg.schedule)

        // Permission states are read live here rather than taken from the snapshot, so each draw
        // shows the current grants.
        setPerm(dotAllFiles, valAllFiles, allFiles(), "Granted", "Tap to grant")
        setPerm(dotNotif, valNotif, notif(), "Granted", "Tap to grant")
        setPerm(dotBattery, valBattery, batteryUnrestricted(), "Unrestricted", "Optimized, tap to fix")

        // Both lists are rebuilt from scratch on each draw. The forEachIndexed position is the
        // index passed to the editor, so the rows follow the config order.
        remotes.removeAllViews()
        if (cfg.remotes.isEmpty()) remotes.addView(hint("No remotes yet. Tap Add remote below."))
        cfg.remotes.forEachIndexed { i, r ->
            addRow(
                remotes, R.drawable.ic_remote, r.name, "${r.user}@${r.host}:${r.port}",
                if (r.pinned()) "pinned" else "no pin",
            ) { startActivity(Intent(this, RemoteActivity::class.java).putExtra("index", i)) }
        }

        folders.removeAllViews()
        if (cfg.folders.isEmpty()) folders.addView(hint("No folders yet. Tap Add folder below."))
        // An empty folder name falls back to the local path as the title. The chip shows "mirror"
        // when delete is set and "add" otherwise.
        cfg.folders.forEachIndexed { i, f ->
            addRow(
                folders, R.drawable.ic_folder, f.name.ifEmpty { f.local },
                "${f.local} -> ${f.remoteName}:${f.remotePath}",
                if (f.delete) "mirror" else "add",
            ) { startActivity(Intent(this, FolderEditActivity::class.java).putExtra("index", i)) }
        }

        // Called last, after the lists exist. Since draw runs only for the latest refresh, the
        // notice reflects the newest recovery message.
        showRecoveryNotice(d.recovery)
    }

    private fun addRow(
        container: LinearLayout,
        iconRes: Int,
        title: String,
        sub: String,
        chip: String,
        onClick: () -> Unit,
    ) {
        // Inflated with the container as parent so layout params apply, but not attached; addView
        // below attaches it once.
        val v = layoutInflater.inflate(R.layout.item_row, container, false)
        v.findViewById<ImageView>(R.id.icon).setImageResource(iconRes)
        v.findViewById<TextView>(R.id.rowTitle).text = title
        v.findViewById<TextView>(R.id.rowSub).text = sub
        v.findViewById<TextView>(R.id.rowChip).text = chip
        v.setOnClickListener { onClick() }
        container.addView(v)
    }

    /**
     * Placeholder line for an empty list, padded at the bottom by the space_m dimension.
     */
    private fun hint(msg: String): TextView = TextView(this).apply {
        text = msg
        setTextAppearance(R.style.TextAppearance_Rsend_Caption)
        setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.space_m))
    }

    /**
     * The dot and text share one boolean, so a row always shows on with okText or off with
     * badText.
     */
    private fun setPerm(dot: View, value: TextView, ok: Boolean, okText: String, badText: String) {
        dot.setBackgroundResource(if (ok) R.drawable.dot_on else R.drawable.dot_off)
        value.text = if (ok) okText else badText
    }

    /**
     * Without a key, the dialog opens at once with an empty string, which disables Copy and shows
     * the placeholder text. Otherwise the public key is read on a worker thread first.
     */
    private fun showKey() {
        if (!Keys.exists(this)) {
            showKeyDialog("")
            return
        }
        // Reading the public key can fail; report that instead of the dialog.
        thread {
            val result = try {
                Result.success(Keys.publicKeyText(this))
            } catch (e: Exception) {
                Result.failure<String>(e)
            }
            runOnUiThread {
                // The read may finish after the activity has gone; a dialog must not be shown
                // then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                result.fold(
                    onSuccess = ::showKeyDialog,
                    onFailure = {
                        alert("Key unavailable", it.message ?: "could not read public key")
                    },
                )
            }
        }
    }

    /**
     * Generate and Import are offered whether or not a key exists; the follow-up steps decide
     * whether to warn about replacing it.
     */
    private fun showKeyDialog(pub: String) {
        val view = layoutInflater.inflate(R.layout.dialog_key, null)
        view.findViewById<TextView>(R.id.keyText).text =
            pub.ifEmpty { "No key yet. Generate or import one below." }
        val d = AlertDialog.Builder(this)
            .setTitle("Identity key")
            .setView(view)
            .setNegativeButton("Close", null)
            .create()
        val copy = view.findViewById<Button>(R.id.btnCopyKey)
        // An empty pub means there is no key, so there is nothing to copy.
        copy.isEnabled = pub.isNotEmpty()
        copy.setOnClickListener {
            val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("rsend pubkey", pub))
            Toast.makeText(this, "Copied", Toast.LENGTH_SHORT).show()
        }
        view.findViewById<Button>(R.id.btnGenKey).setOnClickListener {
            // The key dialog is dismissed before the confirmation opens, so only one dialog is on
            // screen at a time.
            d.dismiss(); confirmGenerate()
        }
        view.findViewById<Button>(R.id.btnImportKey).setOnClickListener {
            d.dismiss(); chooseKeyToImport()
        }
        d.show()
    }

    // Importing replaces an existing key, so ask before opening the picker.
    private fun chooseKeyToImport() {
        if (!Keys.exists(this)) {
            // The picker accepts any MIME type. With no existing key there is nothing to replace,
            // so no confirmation is needed.
            openKeyDoc.launch(arrayOf("*/*"))
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Replace identity key?")
            .setMessage(
                "Importing a key replaces the current one. The imported public " +
                    "key must be present in every server's authorized_keys file.",
            )
            .setPositiveButton("Choose key") { _, _ -> openKeyDoc.launch(arrayOf("*/*")) }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun confirmGenerate() {
        val msg = if (Keys.exists(this)) {
            "Replace the current key with a new one? You must add the new " +
                "public key to the server's authorized_keys."
        } else {
            "Generate a new identity key?"
        }
        AlertDialog.Builder(this)
            .setTitle("Generate new key")
            .setMessage(msg)
            .setPositiveButton("Generate") { _, _ ->
                replaceKey("New key generated.", "Keygen failed") { Keys.generate(this) }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun importKeyFrom(uri: Uri) {
        replaceKey("Key imported.", "Import failed") {
            // A null stream from the resolver becomes an exception, so replaceKey reports it as
            // "Import failed". Keys.MAX_KEY_BYTES is passed to readBytes along with the stream,
            // and use closes the stream.
            val bytes = contentResolver.openInputStream(uri)?.use { readBytes(it, Keys.MAX_KEY_BYTES) }
                ?: throw IllegalArgumentException("could not read the file")
            Keys.importKey(this, bytes)
        }
    }

    // Key files are disk I/O, so the install runs off the main thread and any
    // failure is reported in a dialog.
    private fun replaceKey(done: String, failure: String, install: () -> Unit) {
        thread {
            // error is null on success. Otherwise it is the exception message, or the class's
            // simple name when the message is null; for example, a bare IllegalStateException
            // shows as "IllegalStateException".
            val error = try {
                install()
                null
            } catch (e: Exception) {
                e.message ?: e::class.java.simpleName
            }
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (error != null) {
                    alert(failure, error)
                } else {
                    // refresh updates the key row to "Generated", and showKey then reads the new
                    // public key again on its own thread.
                    refresh()
                    Toast.makeText(this, done, Toast.LENGTH_SHORT).show()
                    // Show the new public key so it can be copied to the servers.
                    showKey()
                }
            }
        }
    }

    private fun alert(title: String, message: String) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("OK", null)
            .show()
    }

    companion object {
        /**
         * This must differ from Scheduler.NAME so the manual and scheduled jobs are tracked
         * separately.
         */
        private const val MANUAL_WORK_NAME = "sync-now"
    }
}
