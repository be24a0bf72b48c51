package invalid.lena.rsend

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.work.WorkManager
import androidx.work.impl.WorkManagerImpl
import java.io.File
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import stubs.Launcher
import stubs.Phone

/** The app on Robolectric's host, as Launcher starts it, with ways to use its screens. */
@RunWith(RobolectricTestRunner::class)
abstract class OnPhone {
    val app get() = RuntimeEnvironment.getApplication() as App
    lateinit var storage: File

    @Before fun boot() { storage = Phone.boot(app) }

    // WorkManager's singleton outlives the test's app; the next test starts its own.
    @After fun forgetWorkManager() {
        WorkManager.getInstance(app).cancelAllWork().result.get()
        for (name in listOf("sDefaultInstance", "sDelegatedInstance"))
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
    }

    fun until(done: () -> Boolean) = Launcher.run(done)

    fun dashboard(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        .also { main -> until { shown(main).startsWith("rsend\nLast sync:") } }

    /** Opens the screen that [from] started last, as the system would. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> next(from: Activity): T {
        val intent = checkNotNull(shadowOf(from).nextStartedActivity) { "no screen was started" }
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent)
            .setup().get()
    }

    /** Opens row [index] of the dashboard's list [list]. */
    fun <T : Activity> openRow(main: MainActivity, list: Int, index: Int): T {
        check(main.findViewById<LinearLayout>(list).getChildAt(index).performClick())
        return next(main)
    }

    fun click(screen: Activity, id: Int) = check(screen.findViewById<View>(id).performClick())

    fun fill(screen: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> screen.findViewById<EditText>(id).setText(value) }

    fun shown(screen: Activity) = Launcher.rows(screen.window.decorView).joinToString("\n")

    fun status(screen: Activity) = screen.findViewById<TextView>(R.id.status).text.toString()

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The dialog on top once one shows whose text holds [title]. */
    fun dialog(title: String): AlertDialog {
        until { ShadowDialog.getLatestDialog()?.let { it.isShowing && title in text(it) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun text(dialog: Dialog) = Launcher.rows(dialog.window!!.decorView).joinToString("\n")

    fun press(dialog: AlertDialog) {
        check(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick())
        until { true }
    }

    fun pinned(name: String) = Remote(name, "127.0.0.1", 2222, "u", "[127.0.0.1]:2222 ssh-ed25519 AAAAC3NzaC1lZDI1NTE5")

    /** A new identity key made from the dashboard's key dialog; returns the public key it shows. */
    fun generateKey(main: MainActivity): String {
        click(main, R.id.rowKey)
        check(dialog("Identity key").findViewById<View>(R.id.btnGenKey)!!.performClick())
        press(dialog("Generate new key"))
        return dialog("ssh-ed25519").findViewById<TextView>(R.id.keyText)!!.text.toString()
    }

    /** Fills the remote form and runs its connection test until it answers. */
    fun testConnection(screen: RemoteActivity, sshd: Sshd) {
        fill(screen, R.id.name to "box", R.id.host to "127.0.0.1", R.id.port to "${sshd.port}", R.id.user to sshd.user)
        click(screen, R.id.test)
        until { !status(screen).startsWith("Connecting") || ShadowDialog.getLatestDialog()?.isShowing == true }
    }

    /** The phone joins an unmetered Wi-Fi network. */
    fun onWifi() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        listOf(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
            NetworkCapabilities.NET_CAPABILITY_VALIDATED, NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED)
            .forEach { shadowOf(caps).addCapability(it) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // As the system tells a network's listeners: its capabilities, and that it isn't blocked.
        shadowOf(cm).networkCallbacks.forEach {
            it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
            it.onBlockedStatusChanged(cm.activeNetwork!!, false)
        }
    }
}
