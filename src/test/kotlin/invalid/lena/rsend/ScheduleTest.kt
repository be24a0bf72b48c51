package invalid.lena.rsend

import android.widget.CompoundButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScheduleTest : OnPhone() {
    @Test fun saveEnqueuesOrCancelsThePeriodicJob() {
        val main = dashboard()
        generateKey(main)
        Config.save(app, Config(listOf(pinned("box")), folders = listOf(Folder("", "/sdcard/a", "box", "a"))))
        fun schedule(on: Boolean, minutes: String): ScheduleActivity {
            click(main, R.id.rowSchedule)
            return next<ScheduleActivity>(main).apply {
                findViewById<CompoundButton>(R.id.enabled).isChecked = on
                fill(this, R.id.interval to minutes)
                click(this, R.id.save)
            }
        }
        assertTrue(schedule(true, "60").isFinishing)
        dashboard().let { until { "Schedule  Every 60m, unmetered, job ENQUEUED" in shown(it) } }

        val refused = schedule(true, "10")
        assertEquals("Interval must be at least 15 minutes.", toast())
        assertEquals(60, Config.load(app).schedule.intervalMinutes)
        assertTrue(!refused.isFinishing)

        schedule(false, "60")
        dashboard().let { until { "Schedule  Off, job none" in shown(it) } }
    }
}
