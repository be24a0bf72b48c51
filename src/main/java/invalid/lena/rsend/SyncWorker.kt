package invalid.lena.rsend

import android.content.Context
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.os.Environment
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext

/**
 * Syncs every configured folder to its remote. Refuses to run until the
 * key, at least one folder, and a pinned remote all exist, and until
 * all-files access is granted.
 *
 * Tries to run as a foreground service so a long sync survives the app
 * going to background; if that is refused, it carries on as a plain
 * background job and says so in the log.
 */
class SyncWorker(ctx: Context, params: WorkerParameters) :
    CoroutineWorker(ctx, params) {

    companion object {
        const val KEY_FOLDER = "folder"
        const val KEY_INDEX = "i"
        const val KEY_TOTAL = "n"
        private const val ONGOING_ID = 1
        private const val FAILED_ID = 2
        private const val DELETED_ID = 3

        /**
         * Held for the whole of a sync, so two workers never run rsync
         * at the same time.
         */
        private val syncMutex = Mutex()
    }

    override suspend fun doWork(): Result {
        // Only one sync ever runs at a time, see syncMutex's KDoc.
        // A concurrent sync queues up behind this instead of racing it.
        syncMutex.lock()
        // lock() sits outside this try, so the finally below only ever unlocks a mutex this worker
        // actually holds.
        try {
        val ctx = applicationContext
        try {
            return withContext(Dispatchers.IO) {
                val config = Config.load(ctx)
                // These checks run before setForeground, so a refused run never shows the ongoing
                // notification.
                if (!config.syncReady(Keys.exists(ctx))) {
                    return@withContext refuse(
                        ctx,
                        "key, folders, or a pinned remote missing"
                    )
                }
                if (!Environment.isExternalStorageManager()) {
                    return@withContext refuse(
                        ctx,
                        "all-files access not granted"
                    )
                }
                val log = SyncLog(ctx)
                log.line("sync started (${config.folders.size} folders)")
                try {
                    // Must come before the first rsync, so a long sync is already in the
                    // foreground when the work starts.
                    setForeground(foregroundInfo())
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the work ends the run instead of being logged as
                    // a refused foreground service.
                    throw e
                } catch (e: Exception) {
                    // Foreground service refused: run as a background
                    // job instead, best effort only from here out.
                    log.line(
                        "WARNING: foreground service refused " +
                            "(${e.javaClass.simpleName}: ${e.message})"
                    )
                    log.line(
                        "WARNING: running as a background job, which " +
                            "the system may stop early;"
                    )
                    log.line(
                        "WARNING: grant Battery > unrestricted so long " +
                            "syncs can finish"
                    )
                }

                val total = config.folders.size
                var i = 0
                var ok = true
                // Keeps failures in sync order for the LastSync text, and a repeated label appears
                // only once.
                val failedFolders = linkedSetOf<String>()
                var deletedTotal = 0L
                val unreachableRemotes = hashSetOf<String>()

                for (folder in config.folders) {
                    // i is 1-based, so the first folder reports i=1 of total.
                    i++
                    // the folder's name, or its local path when unnamed
                    val label = folder.name.ifEmpty { folder.local }
                    // A Wi-Fi-only schedule is checked again before each
                    // folder, so a switch to a metered network stops the
                    // run.
                    if (config.schedule.wifiOnly && metered(ctx)) {
                        log.line(
                            "stopping: network became metered and " +
                                "the schedule is unmetered only"
                        )
                        // This reason goes into the FAILED list. Folders the run never reached are
                        // not listed.
                        failedFolders.add("metered network")
                        ok = false
                        break
                    }
                    // report which folder is being synced
                    setProgress(
                        workDataOf(
                            KEY_FOLDER to label.take(256),
                            KEY_INDEX to i,
                            KEY_TOTAL to total
                        )
                    )
                    log.line(
                        "=== $label -> ${folder.remoteName} ==="
                    )
                    // A folder whose remote is not in the config throws here, outside the
                    // per-folder try, and this ends the whole run.
                    val remote = checkNotNull(
                        config.remote(folder.remoteName)
                    )
                    val code = when {
                        !remote.pinned() -> {
                            log.line(
                                "error: remote \"${folder.remoteName}\" " +
                                    "not pinned, run Test connection"
                            )
                            1
                        }
                        // Once a remote is unreachable, later folders on it fail with code 1 and
                        // no new connection attempt.
                        folder.remoteName in unreachableRemotes -> {
                            log.line(
                                "error: remote \"${folder.remoteName}\" " +
                                    "was unreachable earlier this run, " +
                                    "skipped"
                            )
                            1
                        }
                        !FolderRules.sourceReadable(folder.local) -> {
                            log.line(
                                "error: local source \"${folder.local}\" " +
                                    "is not a readable directory"
                            )
                            1
                        }
                        else -> try {
                            val r = Rsync.runFolder(
                                ctx, remote, folder, log
                            )
                            if (r.unreachable) {
                                unreachableRemotes.add(folder.remoteName)
                            }
                            deletedTotal += r.deleted
                            r.code
                        } catch (e: CancellationException) {
                            // Rethrown so that a cancelled run stops here rather than counting as
                            // one failed folder and moving on.
                            throw e
                        } catch (e: Exception) {
                            // one bad folder must not strand the rest
                            log.line(
                                "error: ${e.javaClass.simpleName}: " +
                                    "${e.message}"
                            )
                            1
                        }
                    }
                    log.line("exit=$code")
                    // Whether a code counts as success also depends on folder.delete. The three
                    // pre-checks above always report 1.
                    if (!Rsync.succeeded(code, folder.delete)) {
                        ok = false
                        failedFolders.add(label)
                    }
                }
                log.line("sync finished ok=$ok")

                // For example, deletedTotal 3 gives "ok (3 deleted)" or "FAILED: a, b (3
                // deleted)".
                val deletedNote = if (deletedTotal > 0) {
                    " ($deletedTotal deleted)"
                } else {
                    ""
                }
                LastSync.set(
                    ctx,
                    if (ok) "ok$deletedNote"
                    else "FAILED: " + failedFolders.joinToString(", ") +
                        deletedNote
                )

                // A failure notice wins over the deletion notice. Their ids differ, so neither
                // replaces the other.
                if (!ok) {
                    notify(
                        ctx, FAILED_ID,
                        "Sync failed. Open the app and check the log."
                    )
                } else if (deletedTotal > 0) {
                    notify(
                        ctx, DELETED_ID,
                        "Sync ok. Mirror deleted $deletedTotal " +
                            "item(s) on the server."
                    )
                }
                // This returns failure, not retry, so WorkManager does not rerun this request
                // early.
                if (ok) Result.success() else Result.failure()
            }
        } catch (e: CancellationException) {
            // record the cancellation in the log file and the last-sync
            // status
            try {
                // A fresh SyncLog is created here because the run's log lives only inside the
                // withContext block.
                SyncLog(ctx).line("cancelled")
                LastSync.set(ctx, "interrupted")
            } catch (logFailure: Exception) {
                // The cancellation stays the exception that propagates, and a failure while
                // recording it is attached to it.
                e.addSuppressed(logFailure)
            }
            throw e
        }
        } finally {
            syncMutex.unlock()
        }
    }

    private fun notify(ctx: Context, id: Int, text: String) {
        // The channel id must match the "sync" channel, the same one the foreground notification
        // uses.
        val notification = NotificationCompat.Builder(ctx, App.CHANNEL)
            .setContentTitle("rsend")
            .setContentText(text)
            .setSmallIcon(R.drawable.ic_notification)
            .setAutoCancel(true)
            .build()
        try {
            // Posting can throw SecurityException when notification permission is missing.
            NotificationManagerCompat.from(ctx).notify(id, notification)
        } catch (e: SecurityException) {
            // notification permission denied: no notification, the log
            // and LastSync entries still record the result
        }
    }

    private fun refuse(ctx: Context, why: String): Result {
        SyncLog(ctx).line("sync skipped: $why")
        LastSync.set(ctx, "SKIPPED: $why")
        // This reuses FAILED_ID, so it replaces any earlier failure notice instead of stacking a
        // new one.
        notify(ctx, FAILED_ID, "Sync failed. Open the app and check the log.")
        return Result.failure()
    }

    private fun metered(ctx: Context): Boolean =
        ctx.getSystemService(ConnectivityManager::class.java)
            .isActiveNetworkMetered

    private fun foregroundInfo(): ForegroundInfo {
        val notification = NotificationCompat.Builder(applicationContext, App.CHANNEL)
            .setContentTitle("rsend")
            .setContentText("Syncing")
            .setSmallIcon(R.drawable.ic_notification)
            .setOngoing(true)
            .build()
        // runs as a data-sync foreground service
        return ForegroundInfo(
            ONGOING_ID,
            notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
        )
    }
}
