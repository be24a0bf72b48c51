/*
 * Shows the sync log. Each refresh, clear or resume starts a thread that reads the log (emptying
 * it first on clear) and posts the text to the UI thread. A generation counter lets only the
 * newest load update the view.
 */
package invalid.lena.rsend

import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import kotlin.concurrent.thread

/** Sync log viewer. Reads the log off the UI thread; a newer load
 *  supersedes older ones. The log can be cleared. */
class LogActivity : AppCompatActivity() {
    private lateinit var log: TextView
    private var generation = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_log)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = "Log"
        fitSystemBars()
        log = findViewById(R.id.log)
        findViewById<Button>(R.id.refresh).setOnClickListener { load() }
        findViewById<Button>(R.id.clear).setOnClickListener { load(clear = true) }
    }

    override fun onResume() {
        super.onResume()
        load()
    }

    private fun load(clear: Boolean = false) {
        val mine = ++generation
        thread {
            val text = try {
                val l = SyncLog(this)
                if (clear) l.clear()
                // An empty log shows a placeholder. Any exception, including one from clear, is
                // kept as a failure and shown as a message.
                Result.success(l.text().ifEmpty { "No log yet." })
            } catch (e: Exception) {
                Result.failure(e)
            }
            runOnUiThread {
                // generation is only read and bumped on the UI thread. Results are dropped once
                // the activity is finishing or destroyed.
                if (isFinishing || isDestroyed || mine != generation) return@runOnUiThread
                log.text = text.getOrElse { "Could not read log: ${it.message}" }
            }
        }
    }
}
