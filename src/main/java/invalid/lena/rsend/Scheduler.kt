/*
 * Turns the stored schedule into one unique periodic WorkManager job running SyncWorker, or
 * cancels that job when the schedule is off or syncReady fails; each call also cancels any job
 * still queued under the retired name.
 */
package invalid.lena.rsend

import android.content.Context

import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager

import java.util.concurrent.TimeUnit

object Scheduler {
    private const val RETIRED_NAME = "periodic-sync"
    const val NAME = "periodic-sync-v2"

    fun apply(ctx: Context) {
        val cfg = Config.load(ctx)
        val s = cfg.schedule; val work = WorkManager.getInstance(ctx)
        work.cancelUniqueWork(RETIRED_NAME)
        if (!s.enabled || !cfg.syncReady(Keys.exists(ctx))) { work.cancelUniqueWork(NAME); return }
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (s.wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .setRequiresCharging(s.requireCharging).build()
        val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, s.intervalMinutes.coerceAtLeast(Schedule.MIN_INTERVAL_MINUTES).toLong(), TimeUnit.MINUTES)
            .setConstraints(constraints).build()
        // UPDATE changes an already queued job's constraints and interval in place instead of
        // enqueuing a second copy.
        work.enqueueUniquePeriodicWork(NAME, ExistingPeriodicWorkPolicy.UPDATE, request)
    }
}
