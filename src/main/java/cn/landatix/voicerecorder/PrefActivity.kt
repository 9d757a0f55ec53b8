/*
 * Hosts a PreferenceFragmentCompat that inflates R.xml.preferences into the activity's content
 * view. Preference widgets save each change themselves, so this activity sets no result.
 */
package cn.landatix.voicerecorder

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat

/**
 * Edits record_format, record_bit and record_hz in the default shared preferences, where
 * utils/RecordPreference reads them.
 */
class PrefActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportFragmentManager.beginTransaction().replace(android.R.id.content, SettingsFragment()).commit()
    }

    class SettingsFragment : PreferenceFragmentCompat() {
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.preferences, rootKey)
        }
    }
}
