package invalid.lena.rsend

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PickerTest : OnPhone() {
    @Test fun browseWalksTheStorageAndFillsTheForm() {
        File(storage, "DCIM/Camera").mkdirs(); File(storage, "Music").mkdirs()
        Config.save(app, Config(listOf(Remote("box", "h", 22, "u"))))
        val main = dashboard()
        click(main, R.id.btnAddFolder)
        val form = next<FolderEditActivity>(main)
        click(form, R.id.browse)
        val request = shadowOf(form).peekNextStartedActivityForResult().intent
        val picker = next<FolderPickerActivity>(form)
        val root = storage.canonicalFile
        fun at() = picker.findViewById<TextView>(R.id.currentPath).text.toString()
        fun rows() = picker.findViewById<LinearLayout>(R.id.list).let { list ->
            (0 until list.childCount).map { (list.getChildAt(it) as TextView) } }
        fun tap(label: String) = check(rows().single { it.text == label }.performClick())

        assertEquals(root.path, at())
        assertEquals(listOf("DCIM", "Music"), rows().map { it.text })
        tap("DCIM")
        assertEquals(listOf("..", "Camera"), rows().map { it.text })
        tap("..")
        assertEquals(root.path, at())
        tap("DCIM"); tap("Camera")
        picker.onBackPressedDispatcher.onBackPressed()
        assertEquals("$root/DCIM", at())
        click(picker, R.id.use)
        shadowOf(form).receiveResult(request, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
        assertEquals("$root/DCIM", form.findViewById<TextView>(R.id.local).text.toString())
        assertEquals("DCIM", form.findViewById<TextView>(R.id.name).text.toString())
    }
}
