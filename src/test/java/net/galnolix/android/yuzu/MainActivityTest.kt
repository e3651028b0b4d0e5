/*
 * Checks the settings activity under Robolectric: the launcher intent opens it on the main
 * preference screen, a recreation keeps a single fragment, and tapping the first list item opens a
 * services screen with one checked box per host from AdapterTask's HOSTS list, from which Up
 * returns. The screen helper reads whichever PreferenceFragment sits in the root layout, and
 * assertScreen checks the title together with the Up arrow state.
 */
package net.galnolix.android.yuzu

import android.os.Looper
import android.preference.CheckBoxPreference
import android.preference.PreferenceFragment
import android.support.v7.app.ActionBar
import android.view.ViewGroup
import android.widget.ListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val context = RuntimeEnvironment.getApplication()

    private fun MainActivity.screen() = fragmentManager.findFragmentById(R.id.layout_root) as PreferenceFragment

    private fun MainActivity.assertScreen(title: Int, up: Boolean) {
        assertEquals(getString(title), this.title)
        // The Up arrow is on exactly when DISPLAY_HOME_AS_UP is set in the action bar's display
        // options.
        assertEquals(up, supportActionBar!!.displayOptions and ActionBar.DISPLAY_HOME_AS_UP != 0)
    }

    @Test
    fun launcherShowsMainScreen() {
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val activity = controller.get()

        activity.assertScreen(R.string.app_name, false)
        val services = activity.screen().findPreference(context.getString(R.string.pref_key_services))
        assertEquals(context.getString(R.string.pref_title_services), services.title)

        // A rotation restores the screen; it must not add a second one over it.
        val recreated = controller.recreate().get()
        // The root layout must still hold exactly one child once the activity is rebuilt.
        assertEquals(1, recreated.findViewById<ViewGroup>(R.id.layout_root).childCount)
    }

    @Test
    fun servicesScreenListsEachHostAndUpGoesBack() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val list = activity.screen().view!!.findViewById<ListView>(android.R.id.list)!!
        // Position 0 is the services entry; the looper is idled so the fragment change is applied
        // before the checks.
        list.performItemClick(null, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()

        activity.assertScreen(R.string.pref_title_services, true)
        // HOSTS is a static field read through reflection, so the expected count follows that
        // list.
        val field = AdapterTask::class.java.getDeclaredField("HOSTS").apply { isAccessible = true }
        val hosts = field.get(null) as List<*>
        val screen = activity.screen().preferenceScreen
        assertEquals(hosts.size, screen.preferenceCount)
        for (host in hosts) {
            // Every host starts out checked.
            assertTrue((screen.findPreference(host as String) as CheckBoxPreference).isChecked)
        }

        // The home item is the Up button, which must bring back the main screen without the arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        shadowOf(Looper.getMainLooper()).idle()
        activity.assertScreen(R.string.app_name, false)
    }

}
