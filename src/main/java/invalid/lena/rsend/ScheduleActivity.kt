/*
 * Edits the periodic sync schedule: onCreate fills the four controls from the stored schedule, and
 * the save button checks the interval, stores the new schedule and rebuilds the background job,
 * closing the screen only on success.
 */
package invalid.lena.rsend

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar

class ScheduleActivity : AppCompatActivity() {
    private lateinit var enabled: SwitchCompat
    private lateinit var interval: EditText
    private lateinit var wifiOnly: SwitchCompat
    private lateinit var charging: SwitchCompat

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState); setContentView(R.layout.activity_schedule)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)); title = "Schedule"; fitSystemBars()
        enabled = findViewById(R.id.enabled); interval = findViewById(R.id.interval); wifiOnly = findViewById(R.id.wifiOnly); charging = findViewById(R.id.charging)
        val s = Config.load(this).schedule
        enabled.isChecked = s.enabled; interval.setText(s.intervalMinutes.toString()); wifiOnly.isChecked = s.wifiOnly; charging.isChecked = s.requireCharging
        findViewById<Button>(R.id.save).setOnClickListener { if (save()) finish() }
    }

    private fun save(): Boolean {
        // Empty or non-numeric text, or a number too large for Int, gives null and is rejected
        // like a too-short interval, so the screen stays open.
        val minutes = interval.text.toString().toIntOrNull()
        if (minutes == null || minutes < Schedule.MIN_INTERVAL_MINUTES) {
            Toast.makeText(this, "Interval must be at least 15 minutes.", Toast.LENGTH_LONG).show()
            return false
        }
        // The configuration is read again here rather than reused from onCreate, so copy keeps
        // whatever the other fields hold now and replaces only schedule.
        val cfg = Config.load(this)
        val next = Schedule(enabled.isChecked, minutes, wifiOnly.isChecked, charging.isChecked)
        Config.save(this, cfg.copy(schedule = next))
        // Must follow Config.save, because apply reads the schedule back from the stored
        // configuration.
        Scheduler.apply(this)
        return true
    }
}
