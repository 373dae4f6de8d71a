/*
 * Hosts the preference screen built from the preferences XML as the activity's whole content. The
 * fragment is added only on the first creation.
 */
package com.valsara.exifswissknife.activity

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.valsara.exifswissknife.R

/** The app's settings: overwrite files, ignore audio, and how exiftool is found. */
class SettingsActivity : AppCompatActivity() {

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Inflates the preferences from XML into this fragment's screen.
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the fragment manager restores the fragment by itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
        }
    }
}
