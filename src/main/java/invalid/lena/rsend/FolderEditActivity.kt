/*
 * Edits one entry of Config.folders, chosen by the "index" extra; -1 or an index outside the list
 * means a new entry. onCreate fills the form from the loaded Config and offers the current remote
 * names in a spinner. saveFolder runs its checks in order and stops at the first failure with a
 * toast. It then writes the updated Config and calls Scheduler.apply, and removeFolder does the
 * same after dropping the entry. Turning on deletion opens a dialog whose confirm button sets
 * mirrorConfirmed and calls saveFolder again, repeating every check.
 */
package invalid.lena.rsend

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import java.io.File

class FolderEditActivity : AppCompatActivity() {
    private lateinit var name: EditText
    private lateinit var local: EditText
    private lateinit var remoteName: Spinner
    private lateinit var remotePath: EditText
    private lateinit var excludes: EditText
    private lateinit var delete: SwitchCompat
    /**
     * Spinner positions index this list, so the saved remote name is read back by position, not
     * from the spinner text.
     */
    private var remoteNames: List<String> = emptyList()
    private var index = -1
    /**
     * Once confirmed it stays true for this activity, so a retried save after a failed later check
     * does not ask again.
     */
    private var mirrorConfirmed = false

    private val pickFolder = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // A result without a "path" extra leaves the form unchanged.
            result.data?.getStringExtra("path")?.let { path ->
                local.setText(path)
                // Convenience default; any name the user already typed is kept.
                if (name.text.isNullOrBlank()) name.setText(File(path).name)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_folder)
        setSupportActionBar(findViewById(R.id.toolbar))
        title = "Folder"
        fitSystemBars()

        name = findViewById(R.id.name)
        local = findViewById(R.id.local)
        remoteName = findViewById(R.id.remoteName)
        remotePath = findViewById(R.id.remotePath)
        excludes = findViewById(R.id.excludes)
        delete = findViewById(R.id.delete)

        index = intent.getIntExtra("index", -1)
        val cfg = Config.load(this)
        // Past the end of the list the form opens blank; saving then appends, and the remove
        // button stays visible but removes nothing.
        val f = if (index in cfg.folders.indices) cfg.folders[index] else Folder()
        name.setText(f.name)
        local.setText(f.local)
        remotePath.setText(f.remotePath)
        // saveFolder splits on commas, so entries round-trip unless one contains a comma itself.
        excludes.setText(f.excludes.joinToString(", "))
        delete.isChecked = f.delete

        remoteNames = cfg.remotes.map { it.name }
        remoteName.adapter =
            ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, remoteNames)
        // If the stored remote no longer exists, the spinner keeps its first entry, and saving
        // would store that remote instead.
        remoteNames.indexOf(f.remoteName).let { if (it >= 0) remoteName.setSelection(it) }

        findViewById<Button>(R.id.browse).setOnClickListener {
            pickFolder.launch(Intent(this, FolderPickerActivity::class.java)
                .putExtra("start", local.text.toString().trim()))
        }
        findViewById<Button>(R.id.save).setOnClickListener { if (saveFolder()) finish() }
        findViewById<Button>(R.id.removeFolder).apply {
            // Hidden for a new folder, since there is no stored entry to remove.
            visibility = if (index < 0) View.GONE else View.VISIBLE
            setOnClickListener { removeFolder(); finish() }
        }
    }

    private fun saveFolder(): Boolean {
        val pos = remoteName.selectedItemPosition
        // With no remotes the spinner has no selection and reports a negative position, which
        // fails this test.
        if (pos !in remoteNames.indices) {
            Toast.makeText(this, "Add a remote first.", Toast.LENGTH_LONG).show(); return false
        }
        val f = Folder(
            name.text.toString().trim(),
            local.text.toString().trim(),
            remoteNames[pos],
            remotePath.text.toString().trim(),
            delete.isChecked,
            excludes.text.toString().split(",").map { it.trim() }.filter { it.isNotEmpty() },
        )
        if (f.local.isEmpty() || f.remotePath.isEmpty()) {
            Toast.makeText(this, "Set both local and remote paths first.", Toast.LENGTH_LONG).show(); return false
        }
        if (!FolderRules.nameAllowed(f.name) ||
            !FolderRules.remotePathAllowed(f.remotePath) ||
            !FolderRules.excludesAllowed(f.excludes)
        ) {
            Toast.makeText(
                this,
                "Names, remote paths, and excludes cannot contain control characters; use a named remote directory without :, ., .., or a bare ~.",
                Toast.LENGTH_LONG
            ).show(); return false
        }
        if (!FolderRules.localPathAllowed(f.local)) {
            Toast.makeText(this, "Local path must be an absolute path below the filesystem root.", Toast.LENGTH_LONG).show(); return false
        }
        val sourceDir = File(f.local)
        // A missing path is allowed and only warned about below, so the folder can be set up
        // before the directory exists.
        if (sourceDir.exists() && !sourceDir.isDirectory) {
            Toast.makeText(this, "Local path is not a directory.", Toast.LENGTH_LONG).show(); return false
        }
        if (sourceDir.exists() && !FolderRules.sourceReadable(f.local)) {
            Toast.makeText(this, "Local directory cannot be read.", Toast.LENGTH_LONG).show(); return false
        }
        if (!sourceDir.exists()) Toast.makeText(this, "Warning: local path does not exist yet.", Toast.LENGTH_LONG).show()
        // Loaded again rather than reused from onCreate, so the overlap test and the save work on
        // the current stored list.
        val cfg = Config.load(this)
        // Reject destinations that overlap another folder's remote destination.
        val conflicting = FolderRules.destinationConflict(cfg, f, index)
        if (conflicting != null) {
            // An unnamed folder is identified by its remote path.
            val label = conflicting.name.ifEmpty { conflicting.remotePath }
            Toast.makeText(
                this,
                "Remote destination conflicts with folder \"$label\". Use separate trees and one path style per remote.",
                Toast.LENGTH_LONG
            ).show()
            return false
        }
        // Confirmation is only asked when deletion is newly enabled for this folder.
        val oldFolder = cfg.folders.getOrNull(index)
        // Null for a new folder, so a new folder with deletion on always needs confirmation.
        val alreadyMirror = oldFolder?.delete == true
        if (f.delete && !alreadyMirror && !mirrorConfirmed) {
            AlertDialog.Builder(this)
                .setTitle("Enable exact mirror?")
                .setMessage("Mirror follows rsync exactly: files absent locally are deleted remotely. An empty local folder empties the remote destination.")
                .setPositiveButton("Enable mirror") { _, _ ->
                    mirrorConfirmed = true
                    if (saveFolder()) finish()
                }
                .setNegativeButton("Cancel", null)
                .show()
            // Returning false keeps the click handler from closing the screen; the dialog's
            // confirm path closes it only if the repeated save succeeds.
            return false
        }
        val folders = cfg.folders.toMutableList()
        // An index outside the list appends, matching how the form was filled in onCreate.
        if (index in folders.indices) folders[index] = f else folders.add(f)
        val updatedCfg = cfg.copy(folders = folders)
        // overLimit returns a message or null; it is tested before saving, so a rejected change
        // writes nothing.
        Config.overLimit(updatedCfg)?.let { Toast.makeText(this, it, Toast.LENGTH_LONG).show(); return false }
        Config.save(this, updatedCfg)
        // Runs after the save so the schedule is rebuilt from the new folder list.
        Scheduler.apply(this)
        return true
    }

    private fun removeFolder() {
        val cfg = Config.load(this)
        val folders = cfg.folders.toMutableList()
        // A stale or negative index changes nothing, and the caller still closes the screen.
        if (index in folders.indices) {
            folders.removeAt(index)
            Config.save(this, cfg.copy(folders = folders))
            Scheduler.apply(this)
        }
    }
}
