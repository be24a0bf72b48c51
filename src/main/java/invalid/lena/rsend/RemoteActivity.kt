/*
 * An Android screen for creating, editing or deleting one entry of the remotes list in Config,
 * chosen by an index where -1 means a new remote. current() checks the form fields against
 * RemoteRules. save() merges the result into a freshly loaded config, stores it and calls
 * Scheduler.apply. test() runs Keys.scan on a worker thread, then confirmPin() on the UI thread
 * decides whether to ask the user to pin the host key; savePinned() then goes back through save().
 * Each action reloads the config instead of keeping a copy.
 */
package invalid.lena.rsend

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import java.security.MessageDigest
import kotlin.concurrent.thread

// Creates, edits, or deletes one remote.
class RemoteActivity : AppCompatActivity() {
    private lateinit var name: EditText
    private lateinit var host: EditText
    private lateinit var port: EditText
    private lateinit var user: EditText
    private lateinit var status: TextView
    /**
     * The position in cfg.remotes being edited; -1 or any out-of-range value means the form adds a
     * new remote. savePinned moves it to the new entry after a first save.
     */
    private var index = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_remote)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        title = "Remote"
        fitSystemBars()

        name = findViewById(R.id.name)
        host = findViewById(R.id.host)
        port = findViewById(R.id.port)
        user = findViewById(R.id.user)
        status = findViewById(R.id.status)
        // Saved state wins over the intent, so a remote first stored from the pin dialog is still
        // edited, not appended again, after the activity is recreated.
        index = savedInstanceState?.getInt("index")
            ?: intent.getIntExtra("index", -1)

        val cfg = Config.load(this)
        // getOrNull turns a -1 or stale index into an empty form with port 22 instead of a crash.
        val existing = cfg.remotes.getOrNull(index)
        if (existing != null) {
            name.setText(existing.name)
            host.setText(existing.host)
            port.setText(existing.port.toString())
            user.setText(existing.user)
        } else {
            port.setText("22")
        }

        // save() returns -1 on every rejection, so the screen stays open with its status message.
        findViewById<Button>(R.id.save).setOnClickListener { if (save(current()) >= 0) finish() }
        findViewById<Button>(R.id.test).setOnClickListener { test() }
        findViewById<Button>(R.id.removeRemote).apply {
            // Uses the index as read at creation: a new remote shows no Remove button.
            visibility = if (index < 0) View.GONE else View.VISIBLE
            setOnClickListener { if (remove()) finish() }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("index", index)
        super.onSaveInstanceState(outState)
    }

    // Returns null, with a status message, when a form field is invalid.
    private fun current(): Remote? {
        val n = name.text.toString().trim()
        if (!RemoteRules.nameAllowed(n)) {
            status.text = "Set a name; folders pick their remote by it."
            return null
        }
        val p = port.text.toString().toIntOrNull()
        // toIntOrNull also returns null for blank text and for numbers too big for Int, such as
        // "99999999999".
        if (p == null || p !in 1..65535) {
            status.text = "Port must be between 1 and 65535."
            return null
        }
        // Brackets are stripped, so "[fe80::1]" becomes "fe80::1"; hostAllowed accepts ':' and '%'
        // for such literals.
        val h = host.text.toString().trim().removeSurrounding("[", "]").trim()
        val u = user.text.toString().trim()
        if (!RemoteRules.hostAllowed(h)) {
            status.text = "Host must be a hostname or IP address without brackets."
            return null
        }
        if (!RemoteRules.userAllowed(u)) {
            status.text = "User may contain letters, digits, dot, underscore, and hyphen."
            return null
        }
        return Remote(name = n, host = h, port = p, user = u)
    }

    // Rejects duplicate names, folder destination conflicts in the resulting
    // config, and configs refused by Config.overLimit. Returns the saved
    // remote's index, or -1.
    private fun save(remote: Remote?): Int {
        if (remote == null) return -1
        val cfg = Config.load(this)
        // The entry being edited is skipped, so saving it under its unchanged name passes.
        cfg.remotes.forEachIndexed { i, other ->
            if (i != index && other.name == remote.name) {
                status.text = "A remote named \"${remote.name}\" already exists."
                return -1
            }
        }
        val existing = cfg.remotes.getOrNull(index)
        val toSave = remote.copy(
            hostKey = when {
                remote.hostKey.isNotEmpty() -> remote.hostKey
                existing != null && existing.host == remote.host &&
                    existing.port == remote.port -> existing.hostKey
                else -> ""
            }
        )
        val remotes = cfg.remotes.toMutableList()
        // Replaces in place, or appends and returns the new position: with 3 remotes, a new one
        // gets 3.
        val saved = if (index in remotes.indices) {
            remotes[index] = toSave
            index
        } else {
            remotes.add(toSave)
            remotes.size - 1
        }
        // Folders refer to remotes by name, so a rename rewrites every folder that used the old
        // name.
        val remoteRenamed = existing != null && existing.name != toSave.name
        val nextCfg = cfg.copy(
            remotes = remotes,
            folders = if (remoteRenamed)
                cfg.folders.map {
                    if (it.remoteName == existing!!.name)
                        it.copy(remoteName = toSave.name)
                    else it
                }
            else cfg.folders
        )
        // Checks run on the proposed config; nothing is written unless all of them pass.
        FolderRules.firstDestinationConflict(nextCfg)?.let { (first, second) ->
            val firstName = first.name.ifEmpty { first.remotePath }
            val secondName = second.name.ifEmpty { second.remotePath }
            status.text = "This endpoint would make folder \"$firstName\" conflict " +
                "with folder \"$secondName\"."
            return -1
        }
        Config.overLimit(nextCfg)?.let {
            status.text = it
            return -1
        }
        // The config is written before Scheduler.apply so scheduling sees the new remotes.
        Config.save(this, nextCfg)
        Scheduler.apply(this)
        return saved
    }

    private fun remove(): Boolean {
        val cfg = Config.load(this)
        // A remote that is not in the list, new or already removed, counts as removed so the
        // screen closes.
        val target = cfg.remotes.getOrNull(index) ?: return true
        // Removal is refused while any folder names this remote, since those folders would lose
        // their endpoint.
        val n = cfg.folders.count { it.remoteName == target.name }
        if (n > 0) {
            status.text = "Cannot remove: $n folder(s) sync to this remote."
            return false
        }
        // Drops only the entry at this index; entries with the same fields elsewhere stay.
        Config.save(this, cfg.copy(remotes = cfg.remotes.filterIndexed { i, _ -> i != index }))
        Scheduler.apply(this)
        return true
    }

    // Connects once and reads the server's host key. The key is stored only
    // when the user pins it in the dialog shown by confirmPin.
    private fun test() {
        // Uses the same field and duplicate-name checks as save(), before any network work.
        val remote = current() ?: return
        val cfg = Config.load(this)
        cfg.remotes.forEachIndexed { i, other ->
            if (i != index && other.name == remote.name) {
                status.text = "A remote named \"${remote.name}\" already exists."
                return
            }
        }
        if (!Keys.exists(this)) {
            status.text = "No key yet. Generate one on the main screen and add it to the server first."
            return
        }
        // Read on the UI thread before the worker starts; it is passed to the scan and compared
        // with the returned line afterwards.
        val pinned = storedPin(remote)
        status.text = "Connecting to ${remote.user}@${remote.host}:${remote.port} ..."
        thread {
            // Any exception becomes a failed Scan, so the UI thread handles failures in one place.
            val scan = try {
                Keys.scan(this, remote.copy(hostKey = pinned))
            } catch (e: Exception) {
                Keys.Scan(false, "", "", e.message ?: "connection failed")
            }
            runOnUiThread {
                // The scan can finish after the screen is closed; views and dialogs are then left
                // alone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                if (!scan.ok) status.text = "Connection failed:\n${scan.error}"
                else confirmPin(remote, pinned, scan)
            }
        }
    }

    // The host key stored for the edited remote, or "" when there is none or
    // the host or port has changed.
    private fun storedPin(r: Remote): String =
        Config.load(this).remotes.getOrNull(index)?.let { old ->
            if (old.host == r.host && old.port == r.port) old.hostKey else ""
        } ?: ""

    private fun confirmPin(r: Remote, pinned: String, scan: Keys.Scan) {
        // A presented line equal to the stored pin needs no dialog and stores nothing.
        if (pinned == scan.line) {
            status.text = "Connection OK. Host key unchanged."
            return
        }
        val builder = AlertDialog.Builder(this).setNegativeButton("Cancel", null)
        // An empty pin means a first contact; a non-empty one that differs means the key changed.
        // Cancel just dismisses the dialog, and nothing is saved.
        if (pinned.isEmpty()) {
            builder.setTitle("Verify host key")
                .setMessage(
                    "Fingerprint:\n${scan.fingerprint}\n\n" +
                        "Check it on the server with:\n" +
                        "ssh-keygen -lf ${hostKeyFile(scan.fingerprint)}\n\n" +
                        "Pin this host?"
                )
                .setPositiveButton("Pin") { _, _ -> savePinned(r, scan.line) }
        } else {
            builder.setTitle("HOST KEY CHANGED")
                .setMessage(
                    "This host presents a different key from the one rsend pinned.\n\n" +
                        "Pinned:\n${fingerprintOf(pinned)}\n\n" +
                        "Presented:\n${scan.fingerprint}\n\n" +
                        "This is what an intercepted connection looks like. Only replace " +
                        "the pin if you rebuilt the server or rotated its host key."
                )
                .setPositiveButton("Replace pin") { _, _ -> savePinned(r, scan.line) }
        }
        builder.show()
    }

    // Saves the scanned remote with the scanned host key line as its pin;
    // save() checks it again before it is stored.
    private fun savePinned(r: Remote, line: String) {
        // save() checks the remote again with the new key. For a new remote, the index it returns
        // becomes the edited entry, so a later Save replaces it.
        val i = save(r.copy(hostKey = line))
        if (i < 0) return
        index = i
        status.text = "Host key pinned. Connection OK."
    }

    /**
     * Uses the key type, the first word of the fingerprint, to suggest which public key file the
     * user should check with ssh-keygen. Unknown types get a generic path.
     */
    private fun hostKeyFile(fingerprint: String): String =
        when (fingerprint.substringBefore(' ')) {
            "ssh-ed25519" -> "/etc/ssh/ssh_host_ed25519_key.pub"
            "ssh-rsa" -> "/etc/ssh/ssh_host_rsa_key.pub"
            "ecdsa-sha2-nistp256", "ecdsa-sha2-nistp384",
            "ecdsa-sha2-nistp521" -> "/etc/ssh/ssh_host_ecdsa_key.pub"
            else -> "/etc/ssh/ssh_host_key.pub"
        }

    // "<type> SHA256:<base64, unpadded>" — the form `ssh-keygen -lf` prints,
    // derived from the pinned line so it can be compared with the presented
    // fingerprint. A line that fails to parse shows as "(unreadable pin)".
    private fun fingerprintOf(line: String): String {
        // A pin line has the form "host type base64-key", so parts[1] is the type and parts[2] is
        // the key blob.
        val parts = line.trim().split(" ")
        if (parts.size < 3) return "(unreadable pin)"
        return try {
            // Hashes the decoded key blob; the 32-byte SHA-256 digest prints as 43 base64
            // characters without padding. A blob that cannot be decoded throws and is caught
            // below.
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(Base64.decode(parts[2], Base64.DEFAULT))
            "${parts[1]} SHA256:${Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)}"
        } catch (e: Exception) {
            "(unreadable pin)"
        }
    }
}
