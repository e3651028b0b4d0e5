/*
 * Settings screen that hosts a fragment built from preference_main. Tapping its services entry
 * swaps in a fragment built from preference_service and puts it on the back stack. On resume, each
 * fragment sets the activity title and whether the action bar shows an Up arrow. Pressing Up pops
 * the stack and returns to the main screen.
 */
package net.galnolix.android.yuzu

import android.os.Bundle
import android.preference.Preference
import android.preference.PreferenceFragment
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

class MainActivity
    : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Hosts the top-level settings screen; the services screen later replaces it on the back
        // stack. After recreation the fragment manager restores the screens itself.
        if (savedInstanceState == null) {
            fragmentManager.beginTransaction()
                    .add(R.id.layout_root, MainPreferencesFragment())
                    .commit()
        }
    }

    // The Up arrow reports android.R.id.home; super is still called afterwards.
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            android.R.id.home -> back();
        }
        return super.onOptionsItemSelected(item)
    }

    private fun back() {
        // On the main screen the stack is empty, and Up is hidden there anyway because
        // displayHomeAsUpEnabled is false.
        if (fragmentManager.backStackEntryCount > 0) {
            fragmentManager.popBackStack()
        }
    }

    abstract class BasePreferencesFragment
        : PreferenceFragment() {

        override fun onResume() {
            super.onResume()
            // Runs in onResume, not onCreate, so the title and arrow are reapplied when the main
            // fragment comes back after a pop.
            activity.setTitle(title)

            // The cast requires the fragment to be hosted by MainActivity.
            val actionBar = (activity as MainActivity).supportActionBar
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(displayHomeAsUpEnabled)
            }
        }

        // String resource id for the activity title.
        abstract val title: Int

        abstract val displayHomeAsUpEnabled: Boolean

    }

    class MainPreferencesFragment
        : BasePreferencesFragment() {

        override val title = R.string.app_name

        override val displayHomeAsUpEnabled = false

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preference_main)

            getServicesPreference()
                    .setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            this@MainPreferencesFragment.openServicePreferences()
                            // Returning true marks the click as handled.
                            return true;
                        }
                    })
        }

        private fun getServicesPreference(): Preference {
            val key = activity.getString(R.string.pref_key_services)
            // If the key is missing from the XML, findPreference gives null and the cast throws.
            return findPreference(key) as Preference
        }

        private fun openServicePreferences() {
            // Because the transaction is on the back stack, Back or Up restores the main fragment.
            fragmentManager.beginTransaction()
                    .replace(R.id.layout_root, ServicePreferencesFragment())
                    .addToBackStack(null)
                    .commit()
        }

    }

    class ServicePreferencesFragment
        : BasePreferencesFragment() {

        override val title = R.string.pref_title_services

        override val displayHomeAsUpEnabled = true

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(R.xml.preference_service)
        }

    }

}
