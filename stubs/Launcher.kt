// The start on Robolectric's host: Robolectric creates App from the manifest and starts it, then
// this opens the launcher activity as a phone's launcher would and prints the screen row by row.
// Run with: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false
package stubs

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import invalid.lena.rsend.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Phone.boot(app)
        val launch = checkNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        @Suppress("UNCHECKED_CAST")
        val main = Class.forName(launch.component!!.className) as Class<Activity>
        val screen = Robolectric.buildActivity(main, launch).setup().get()
        // The dashboard draws once its background refresh is back.
        run { screen.findViewById<TextView>(R.id.lastSync).text.isNotEmpty() }
        rows(screen.window.decorView).forEach(::println)
    }

    companion object {
        /** Runs the main looper, as the phone would, until [done] holds; 30 s at most. */
        fun run(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (done()) return
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(20)
            }
        }

        /** What [view] shows: one line per row, a row's texts joined, a permission dot as (+) or (-). */
        fun rows(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is LinearLayout && view.orientation == LinearLayout.HORIZONTAL -> listOf(texts(view).joinToString("  "))
            view is ViewGroup -> (0 until view.childCount).flatMap { rows(view.getChildAt(it)) }
            else -> texts(view).take(1)
        }

        private fun texts(view: View): List<String> = when {
            view.visibility != View.VISIBLE -> emptyList()
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            view is TextView -> listOf(view.text.toString()).filter { it.isNotEmpty() }
            view.background != null && view.id != View.NO_ID ->
                listOf(if (shadowOf(view.background).createdFromResId == R.drawable.dot_on) "(+)" else "(-)")
            else -> emptyList()
        }
    }
}
