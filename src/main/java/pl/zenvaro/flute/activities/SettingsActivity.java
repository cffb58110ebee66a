/*
 * Shows the app's preferences inside a fragment and keeps the sensor sensitivity seek bar disabled
 * whenever the no_blow switch is on. The activity creates the fragment, hands it itself as context
 * and swaps it into the content view. The fragment registers with the default shared preferences
 * in onCreate, unregisters in onDestroy, and re-evaluates the seek bar on every change.
 */
package pl.zenvaro.flute.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.pavelsikun.seekbarpreference.SeekBarPreference;

import pl.zenvaro.flute.R;

public class SettingsActivity extends PreferenceActivity {
    private MyPreferenceFragment fragment;


    private SharedPreferences appPrefs;
    private SharedPreferences.Editor editor;


    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragment = new MyPreferenceFragment();
        // Set before the commit runs, so the fragment's onCreate can already use it; a fragment
        // the system recreates on its own has no context set and falls back to getActivity().
        fragment.setContext(this);
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
        private SeekBarPreference seekBarPreference;
        private Context context;

        @Override
        public void onCreate(final Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            seekBarPreference =
                    (SeekBarPreference) findPreference("sensor_sensitive");
            SharedPreferences sharedPreferences = PreferenceManager.
                    getDefaultSharedPreferences(context != null ? context : getActivity());
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
            // Applies the stored state once at start-up, since the listener only fires on later
            // changes; a missing key counts as false, which leaves the bar enabled.
            setSeekBarEnabled(sharedPreferences.getBoolean("no_blow", false));
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        }

        public void setContext(Context context) {
            this.context = context;
        }

        private void setSeekBarEnabled(boolean noBlow) {
            seekBarPreference.setEnabled(!noBlow);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Called for every key, not only no_blow, so the flag is reread each time.
            setSeekBarEnabled(sharedPreferences.getBoolean("no_blow", false));
        }
    }
}
