package invalid.lena.rsend

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import androidx.work.Configuration
import kotlin.concurrent.thread

class App : Application(), Configuration.Provider {
    override fun onCreate() {
        super.onCreate()
        // Channel must exist before any sync notification is posted; re-creating an existing
        // channel does no harm.
        val ch = NotificationChannel(CHANNEL, "Sync", NotificationManager.IMPORTANCE_LOW)
        getSystemService(NotificationManager::class.java).createNotificationChannel(ch)
        // Re-apply the sync schedule off the main thread on every start.
        thread { Scheduler.apply(this) }
    }

    // WorkManager starts on demand with this configuration; nothing else starts it.
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    companion object { const val CHANNEL = "sync" }
}
