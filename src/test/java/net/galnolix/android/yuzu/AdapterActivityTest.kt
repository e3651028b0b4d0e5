/*
 * Drives the link-expanding activity under Robolectric against a local HTTP server that answers
 * short links with redirects. setUp sends the JVM's HTTP traffic through that server as a proxy
 * and pauses the AsyncTask executor, so each test starts the activity, runs the queued background
 * work, then idles the main looper before it reads the latest dialog. The helpers open, dialog,
 * click and started wrap those steps. The tests cover confirmation, leaving without opening,
 * per-host preferences, failed requests, host rules and repeated intents.
 */
package net.galnolix.android.yuzu

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.widget.LinearLayout
import android.widget.ProgressBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.util.concurrent.PausedExecutorService
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedAsyncTask

@RunWith(RobolectricTestRunner::class)
class AdapterActivityTest {

    private val context = RuntimeEnvironment.getApplication()
    private val server = ShortLinkServer()
    private val executor = PausedExecutorService()

    @Before
    fun setUp() {
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", server.port.toString())
        // Background tasks are queued rather than run, so each test decides when expansion happens
        // by calling expand().
        ShadowPausedAsyncTask.overrideExecutor(executor)
        // abc1 answers with the relative "/abc2", which has to be resolved against bit.ly to reach
        // the second entry, so reaching example.com/dest takes two hops.
        server.links["http://bit.ly/abc1"] = "/abc2"
        server.links["http://bit.ly/abc2"] = "http://example.com/dest"
    }

    @After
    fun tearDown() = server.stop()

    /** The intent a browser sends for a link. */
    private fun view(link: String) = Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)

    /**
     * Order matters: the executor first runs the queued expansion, then idling the main looper
     * delivers its result to the UI thread, where the dialog is shown.
     */
    private fun expand() {
        executor.runAll()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Starts the activity that the manifest picks for the intent, and lets the expansion finish. */
    private fun open(intent: Intent): AdapterActivity {
        // Checks that the manifest's intent filter routes the browser intent to AdapterActivity
        // before the test starts that activity directly.
        assertEquals(AdapterActivity::class.java.name, context.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        val activity = Robolectric.buildActivity(AdapterActivity::class.java, intent).setup().get()
        expand()
        return activity
    }

    private fun dialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

    private fun message() = shadowOf(dialog()).message.toString()

    private fun confirm(link: String) = "${context.getString(R.string.msg_confirm)}\n\n$link"

    private fun click(which: Int) {
        dialog().getButton(which).performClick()
        // Idling lets the button's listener start the next activity and finish this one before the
        // test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Null when nothing was started, which the cancel and back cases rely on.
     */
    private fun AdapterActivity.started() = shadowOf(this).nextStartedActivity

    /**
     * A chooser intent carries the title and wraps the real view intent under EXTRA_INTENT, whose
     * data must be the given link.
     */
    private fun Intent.assertChooser(link: String) {
        assertEquals(Intent.ACTION_CHOOSER, action)
        assertEquals(context.getString(R.string.msg_choose_app), getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals(link, getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)
    }

    @Test
    fun expandsThroughEachHopThenConfirms() {
        val activity = open(view("http://bit.ly/abc1"))
        assertEquals(confirm("http://example.com/dest"), message())

        click(DialogInterface.BUTTON_POSITIVE)
        val started = activity.started()
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("http://example.com/dest", started.dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun ngCancelAndBackFinish() {
        // The negative button and a dialog cancel each run on a fresh activity, and neither may
        // start anything.
        for (leave in listOf({ click(DialogInterface.BUTTON_NEGATIVE) }, { dialog().cancel() })) {
            val activity = open(view("http://bit.ly/abc1"))
            leave()
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(activity.isFinishing)
            assertNull(activity.started())
        }
        // expand() is never called here, so back is pressed while the expansion is still queued
        // and no dialog exists yet.
        val activity = Robolectric.buildActivity(AdapterActivity::class.java, view("http://bit.ly/abc1")).setup().get()
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun hostSwitchedOffOpensWithoutDialog() {
        // With the host's key set to false, the link is still followed to its end but opened
        // directly.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("bit.ly", false).commit()
        val activity = open(view("http://bit.ly/abc1"))

        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("http://example.com/dest", activity.started().dataString)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun failedHopOffersOriginalLinkThroughChooser() {
        // This link is not in the server's table, so it gets a 404.
        val activity = open(view("http://bit.ly/none"))
        assertEquals(context.getString(R.string.msg_error), message())
        click(DialogInterface.BUTTON_POSITIVE)
        activity.started().assertChooser("http://bit.ly/none")
        assertTrue(activity.isFinishing)

        // No connection at all fails the same way.
        server.stop()
        // With the server stopped the proxy connection itself fails.
        open(view("http://bit.ly/abc1"))
        assertEquals(context.getString(R.string.msg_error), message())
    }

    @Test
    fun hostRulesDecideWhatIsFollowedAndHowItOpens() {
        // A path that its host's rule refuses is not fetched: the link itself is confirmed.
        for (link in listOf("http://bit.ly/a", "http://prt.nu/abc1", "http://urx.nu/a/b")) {
            open(view(link))
            assertEquals(confirm(link), message())
        }
        // One that it accepts is fetched, and the stand-in doesn't know it.
        for (link in listOf("http://prt.nu/123/x", "http://urx.nu/valid.php?x=1")) {
            open(view(link))
            // The error message shows a request was made: the server answers 404 for links it
            // doesn't know.
            assertEquals(context.getString(R.string.msg_error), message())
        }
        // A destination still on a listed host opens through the chooser.
        server.links["http://bit.ly/abc3"] = "https://t.co/x"
        val activity = open(view("http://bit.ly/abc3"))
        click(DialogInterface.BUTTON_POSITIVE)
        activity.started().assertChooser("https://t.co/x")
        // No activity handles a view intent for an unlisted host, so the manifest claims only the
        // listed ones.
        assertNull(context.packageManager.resolveActivity(view("http://example.com/abc1"), 0))
    }

    @Test
    fun extraWinsAndNewIntentExpandsTooEachWithItsProgressBar() {
        // The data points at a link that would fail, yet the confirmation shows the abc1 chain's
        // destination, so the expanded_url extra is used first.
        val intent = view("http://bit.ly/none").putExtra("expanded_url", Uri.parse("http://bit.ly/abc1"))
        val controller = Robolectric.buildActivity(AdapterActivity::class.java, intent).setup()
        expand()
        assertEquals(confirm("http://example.com/dest"), message())

        server.links["http://bit.ly/abc3"] = "http://example.org/other"
        // Delivering a new intent to the running activity starts a second expansion.
        controller.newIntent(view("http://bit.ly/abc3"))
        expand()
        assertEquals(confirm("http://example.org/other"), message())
        val root = controller.get().findViewById<LinearLayout>(R.id.layout_root)!!
        // Each expansion adds its own progress bar to the root layout, so two intents leave two
        // children.
        assertEquals(2, root.childCount)
        assertTrue(root.getChildAt(0) is ProgressBar && root.getChildAt(1) is ProgressBar)
    }

}
