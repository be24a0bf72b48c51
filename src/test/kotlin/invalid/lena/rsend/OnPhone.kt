package invalid.lena.rsend

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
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

    fun click(screen: Activity, id: Int) = check(screen.findViewById<android.view.View>(id).performClick())

    fun shown(screen: Activity) = Launcher.rows(screen.window.decorView).joinToString("\n")

    fun toast(): String? = ShadowToast.getTextOfLatestToast()

    /** The dialog on top once one shows whose text holds [title]. */
    fun dialog(title: String): AlertDialog {
        until { ShadowDialog.getLatestDialog()?.let { it.isShowing && title in text(it) } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    fun text(dialog: Dialog) = Launcher.rows(dialog.window!!.decorView).joinToString("\n")

    fun press(dialog: AlertDialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        check(dialog.getButton(button).performClick())
        until { true }
    }

    fun pinned(name: String, host: String = "127.0.0.1", port: Int = 2222) =
        Remote(name, host, port, "u", "[$host]:$port ssh-ed25519 AAAAC3NzaC1lZDI1NTE5")
}

/** A new identity key made from the dashboard's key dialog; returns the public key it shows. */
fun OnPhone.generateKey(main: MainActivity): String {
    click(main, R.id.rowKey)
    check(dialog("Identity key").findViewById<android.view.View>(R.id.btnGenKey)!!.performClick())
    press(dialog("Generate new key"))
    return dialog("ssh-ed25519").findViewById<android.widget.TextView>(R.id.keyText)!!.text.toString()
}

/** Fills the remote form and runs its connection test until it answers. */
fun OnPhone.testConnection(screen: RemoteActivity, sshd: Sshd, port: Int = sshd.port) {
    fill(screen, R.id.name to "box", R.id.host to "127.0.0.1", R.id.port to "$port", R.id.user to sshd.user)
    click(screen, R.id.test)
    until { !status(screen).startsWith("Connecting") || ShadowDialog.getLatestDialog()?.isShowing == true }
}

fun status(screen: Activity) = screen.findViewById<android.widget.TextView>(R.id.status).text.toString()

fun fill(screen: Activity, vararg fields: Pair<Int, String>) =
    fields.forEach { (id, value) -> screen.findViewById<android.widget.EditText>(id).setText(value) }

/** Opens row [index] of the dashboard's list [list]. */
fun <T : Activity> OnPhone.openRow(main: MainActivity, list: Int, index: Int): T {
    check(main.findViewById<android.widget.LinearLayout>(list).getChildAt(index).performClick())
    return next(main)
}

/** The phone joins an unmetered Wi-Fi network. */
fun OnPhone.onWifi() {
    val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
    shadowOf(cm).setActiveNetworkInfo(org.robolectric.shadows.ShadowNetworkInfo.newInstance(
        android.net.NetworkInfo.DetailedState.CONNECTED, android.net.ConnectivityManager.TYPE_WIFI, 0, true,
        android.net.NetworkInfo.State.CONNECTED))
    val caps = org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
    shadowOf(caps).addTransportType(android.net.NetworkCapabilities.TRANSPORT_WIFI)
    listOf(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED,
        android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED, android.net.NetworkCapabilities.NET_CAPABILITY_NOT_VCN_MANAGED).forEach { shadowOf(caps).addCapability(it) }
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    // As the system does for a network's listeners: its capabilities, and that it isn't blocked.
    shadowOf(cm).networkCallbacks.forEach {
        it.onCapabilitiesChanged(cm.activeNetwork!!, caps)
        it.onBlockedStatusChanged(cm.activeNetwork!!, false)
    }
}
