/*
 * Expands a shortened link off the main thread, then acts on the result on the main thread. It
 * keeps asking SimpleAdapter for the redirect target while the link stays on a listed host with a
 * matching path. A null result shows an error dialog. Otherwise a per-host preference decides
 * between a confirmation dialog and an immediate redirect. dialogState records which dialog is up,
 * so the shared onClick knows what OK means, and each button or cancel ends by finishing the
 * activity.
 */
package net.galnolix.android.yuzu

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.preference.PreferenceManager
import android.view.WindowManager

class AdapterTask(
        private val activity: Activity,
        private val originalUri: Uri
) : AsyncTask<Void, Void, Uri?>(), DialogInterface.OnClickListener, DialogInterface.OnCancelListener {

    companion object {

        /**
         * Values for dialogState; its starting 0 matches neither, so OK does nothing until a
         * dialog has set one.
         */
        private val DIALOG_STATE_CONFIRM = 10
        private val DIALOG_STATE_ERROR = 20

        /**
         * Compared case-insensitively in isExpandableHost.
         */
        private val HOSTS = listOf("amzn.to",
                "bit.do",
                "bit.ly",
                "bitly.com",
                "dlvr.it",
                "goo.gl",
                "htn.to",
                "is.gd",
                "j.mp",
                "ow.ly",
                "prt.nu",
                "t.co",
                "tiny.cc",
                "tinyurl.com",
                "u0u0.net",
                "u0u1.net",
                "urx.nu",
                "v.gd",
                "wk.tk")
        /**
         * The whole path must be one segment of two or more letters, digits, '+' or '-', with an
         * optional trailing slash: "/abc" and "/abc/" match, "/a" and "/abc/def" do not.
         */
        private val COMMON_PATH_REGEX = Regex("/[a-zA-Z0-9+-][a-zA-Z0-9+-]+/?")
        /**
         * A numeric segment followed by anything, e.g. "/123/x".
         */
        private val PRT_NU_PATH_REGEX = Regex("/[0-9]+/.+")
        /**
         * Either the common form or "/valid.ph" with an optional "p" and one or more further
         * characters, so "/valid.php?x=1" matches.
         */
        private val URX_NU_PATH_REGEX = Regex("/[a-zA-Z0-9+-][a-zA-Z0-9+-]+/?|/valid\\.php?.+")

    }

    /**
     * Whether the user confirms before the destination opens.
     */
    private val enabled: Boolean
    private var dialogState: Int = 0
    /**
     * Set in onPostExecute before redirect or showDialog reads it.
     */
    private var destination: Uri? = null

    init {
        val preferences = PreferenceManager.getDefaultSharedPreferences(activity.applicationContext)
        val originalHost = originalUri.host
        // The preference is keyed by the original host; when it is unset, listed hosts such as
        // "bit.ly" default to confirming and other hosts redirect straight away.
        enabled = preferences.getBoolean(originalHost, isExpandableHost(originalHost))
    }

    override fun doInBackground(vararg params: Void?): Uri? {
        val simpleAdapter = SimpleAdapter()

        // Keep following redirects while the URI still points at a known shortener
        var uri: Uri? = originalUri
        // A null from expand also ends the loop, because isExpandableUri rejects null.
        while (isExpandableUri(uri)) {
            uri = simpleAdapter.expand(uri)
        }
        return uri
    }

    override fun onPostExecute(uri: Uri?) {
        // Null means some hop failed or returned no Location header.
        if (uri == null) {
            onError()
            return
        }

        destination = uri

        if (enabled) {
            showDialog()
        } else {
            redirect()
        }
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                when (dialogState) {
                    DIALOG_STATE_CONFIRM -> redirect()
                    // In the error state, OK offers the original, unexpanded link in a chooser.
                    DIALOG_STATE_ERROR -> openExternal()
                }
            }
            DialogInterface.BUTTON_NEUTRAL -> {
                activity.finish()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                activity.finish()
            }
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        activity.finish()
    }

    private fun isExpandableUri(uri: Uri?): Boolean {
        val host = uri?.host
        val path = uri?.path
        return uri != null && isExpandableHost(host) && isExpandablePath(host, path)
    }

    private fun isExpandableHost(host: String?): Boolean {
        if (host != null) {
            for (x in HOSTS) {
                if (host.equals(x, ignoreCase = true)) {
                    return true
                }
            }
        }
        return false
    }

    private fun isExpandablePath(host: String?, path: String?): Boolean {
        // Unlike isExpandableHost, this comparison is case-sensitive, so "PRT.NU" gets
        // COMMON_PATH_REGEX.
        val regex = when (host) {
            "prt.nu" -> PRT_NU_PATH_REGEX
            "urx.nu" -> URX_NU_PATH_REGEX
            else -> COMMON_PATH_REGEX
        }
        return path != null && regex.matches(path)
    }

    private fun onError() {
        val builder = createAlertDialog()
            .setMessage(R.string.msg_error)

        dialogState = DIALOG_STATE_ERROR
        showAlertDialog(builder)
    }

    private fun showDialog() {
        // The confirmation text shows the expanded URI under the prompt.
        val msg = "${activity.getString(R.string.msg_confirm)}\n\n$destination"
        val builder = createAlertDialog()
                .setMessage(msg)

        dialogState = DIALOG_STATE_CONFIRM
        showAlertDialog(builder)
    }

    private fun redirect() {
        val hostname = destination?.host
        val baseIntent = Intent(Intent.ACTION_VIEW, destination)

        // A destination still on a listed host means the loop stopped on a path mismatch, e.g.
        // "bit.ly/a/b". In that case the user picks the app rather than getting the default
        // handler.
        if (isExpandableHost(hostname)) {
            val title = activity.getString(R.string.msg_choose_app)
            val intent = Intent.createChooser(baseIntent, title)
            activity.startActivity(intent)
        } else {
            activity.startActivity(baseIntent)
        }
        activity.finish()
    }

    private fun openExternal() {
        val title = activity.getString(R.string.msg_choose_app)
        val base = Intent(Intent.ACTION_VIEW, originalUri)
        val intent = Intent.createChooser(base, title)
        activity.startActivity(intent)
        activity.finish()
    }

    private fun createAlertDialog(): AlertDialog.Builder {
        return AlertDialog.Builder(activity)
    }

    private fun showAlertDialog(builder: AlertDialog.Builder) {
        // This task listens to both buttons and to cancel, which is why onClick branches on
        // dialogState.
        val dialog = builder
            .setIcon(R.mipmap.ic_dialog)
            .setTitle(R.string.app_name)
            .setPositiveButton(R.string.ok, this)
            .setNegativeButton(R.string.ng, this)
            .setOnCancelListener(this)
            .create()

        // show throws BadTokenException when the activity's window token is no longer valid; the
        // exception is caught here.
        try {
            dialog.show()
        } catch (e: WindowManager.BadTokenException) {
        }
    }

}
