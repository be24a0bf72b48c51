/*
 * Lets the user browse directories under primary shared storage and returns the chosen one's
 * absolute path in the "path" result extra. onCreate canonicalizes the root, takes the start
 * folder from saved state or the "start" extra (falling back to root), and wires the buttons and
 * back handling. Each navigation step only sets current and calls render, which rebuilds the rows
 * from a filtered directory stream. Listed subfolders and the start path pass through
 * safeDirectory, which keeps only directories whose canonical path lies under root.
 */
package invalid.lena.rsend

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.os.storage.StorageManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.nio.file.Files
import java.util.Locale

/**
 * In-app folder browser rooted at primary shared storage.
 *
 * Lists real directories via java.io.File / java.nio and returns the chosen
 * folder as a plain File path in the "path" result extra.
 */
class FolderPickerActivity : AppCompatActivity() {

    private lateinit var pathView: TextView
    private lateinit var list: LinearLayout
    private lateinit var use: Button
    private lateinit var root: File
    private lateinit var current: File

    /**
     * truncated is true when the stream yielded more than MAX_VISIBLE_DIRECTORIES distinct
     * directories, so render adds a hint row.
     */
    private data class Listing(val directories: List<File>, val truncated: Boolean)

    companion object {
        private const val MAX_VISIBLE_DIRECTORIES = 500 // bound UI work for pathological folders
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_picker)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = "Pick folder"
        fitSystemBars()

        pathView = findViewById(R.id.currentPath)
        list = findViewById(R.id.list)

        root = getSystemService(StorageManager::class.java).primaryStorageVolume.directory
            ?: Environment.getExternalStorageDirectory()
        // Root must be canonical before safeDirectory runs, because underRoot compares canonical
        // child paths against it; a symlinked root would otherwise reject every folder.
        root = root.canonicalFile
        // A saved or requested path that is missing, not a directory or outside root makes
        // safeDirectory return null, so the picker opens at root.
        current = (savedInstanceState?.getString("current") ?: intent.getStringExtra("start"))
            ?.let { safeDirectory(File(it)) }
            ?: root

        use = findViewById(R.id.use)
        use.setOnClickListener {
            setResult(RESULT_OK, Intent().putExtra("path", current.absolutePath))
            finish()
        }
        findViewById<Button>(R.id.cancel).setOnClickListener { finish() }

        // Back walks up towards the root; at the root it falls through to the default handling.
        onBackPressedDispatcher.addCallback(this) {
            // Paths are compared as strings; a null parent falls back to root.
            if (current.absolutePath != root.absolutePath) {
                current = current.parentFile ?: root
                render()
            } else {
                // Disabling first lets the re-dispatched press reach the default handler, which
                // finishes the activity, instead of re-entering this callback.
                isEnabled = false
                onBackPressedDispatcher.onBackPressed()
            }
        }

        render()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("current", current.absolutePath) // survive rotation/process death
        super.onSaveInstanceState(outState)
    }

    private fun render() {
        pathView.text = current.absolutePath
        list.removeAllViews()

        if (current.absolutePath != root.absolutePath && current.parentFile != null) {
            addRow("..", current.parentFile!!)
        }

        // Allow one extra candidate to distinguish exactly 500 from more.
        val listing = try {
            // Symlinks resolving outside root are dropped by safeDirectory, and distinctBy
            // collapses several links that resolve to the same folder.
            Files.newDirectoryStream(current.toPath()) { Files.isDirectory(it) }.use { stream ->
                val found = stream.asSequence()
                    .map { it.toFile() }
                    .mapNotNull(::safeDirectory)
                    .distinctBy { it.absolutePath }
                    .take(MAX_VISIBLE_DIRECTORIES + 1)
                    .toList()
                // Sorting happens after the cut, so with 600 folders 501 are read, the first 500
                // in stream order are sorted by lowercase name, and truncated is true.
                Listing(
                    found.take(MAX_VISIBLE_DIRECTORIES).sortedBy { it.name.lowercase(Locale.ROOT) },
                    found.size > MAX_VISIBLE_DIRECTORIES
                )
            }
        } catch (e: Exception) {
            // Any read or permission failure ends here; a null listing disables "Use" and shows
            // the access message.
            null
        }
        use.isEnabled = listing != null
        val directories = listing?.directories ?: emptyList()
        for (sub in directories) addRow(sub.name, sub)
        if (listing != null && listing.truncated) {
            list.addView(message("More folders exist. Type a deeper path to reach one not shown."))
        } else if (directories.isEmpty()) {
            list.addView(message(if (listing == null)
                "Cannot read this folder. Check all-files access on the main screen."
            else "No subfolders here. Tap \"Use this folder\" to pick it."))
        }
    }

    private fun message(value: String): TextView = TextView(this).apply {
        text = value
        setTextAppearance(R.style.TextAppearance_Rsend_Caption)
    }

    /** Whether the path is the root itself or lies beneath it. */
    private fun underRoot(f: File): Boolean {
        val dir = f.absolutePath
        val base = root.absolutePath
        // The trailing slash keeps a sibling such as "/storage/emulated/0abc" from counting as
        // inside "/storage/emulated/0".
        return dir == base || dir.startsWith("$base/")
    }

    /** Canonicalizes the path (resolving `..` and symlinks) and keeps it only if it is a directory under the root. */
    private fun safeDirectory(file: File): File? = try {
        val canonical = file.canonicalFile
        if (canonical.isDirectory && underRoot(canonical)) canonical else null
    } catch (e: Exception) {
        null
    }

    private fun addRow(label: String, dir: File) {
        val v = layoutInflater.inflate(R.layout.item_dir, list, false)
        v.findViewById<TextView>(R.id.dirName).text = label
        v.setOnClickListener {
            // Rows only receive the parent of the current folder or canonical subfolders from
            // safeDirectory.
            current = dir
            render()
        }
        list.addView(v)
    }
}
