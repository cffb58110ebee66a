/*
 * Checks the settings screen: its preference fragment holds the keys MainActivity reads, with the
 * list values the flute expects, and the sensor_sensitive seek bar is enabled only while no_blow
 * is off, also after the activity is recreated.
 */
package pl.zenvaro.flute.activities;

import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void settingsHoldTheKeysTheFluteReadsAndSeekBarFollowsNoBlow() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity activity = controller.get();
        // The preference fragment is placed in the content view, so it is found under
        // android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        Preference seekBar = fragment.findPreference("sensor_sensitive");
        // The default 50 is written to the preferences as soon as the screen is set up.
        assertEquals(50, prefs.getInt("sensor_sensitive", 0));
        // Entry values are the strings MainActivityTest stores under radio_id and radio_id_theme.
        assertArrayEquals(new CharSequence[]{"0", "1", "2", "3"}, ((ListPreference) fragment.findPreference("radio_id")).getEntryValues());
        assertArrayEquals(new CharSequence[]{"0", "1", "2"}, ((ListPreference) fragment.findPreference("radio_id_theme")).getEntryValues());
        assertTrue(seekBar.isEnabled());

        ((CheckBoxPreference) fragment.findPreference("no_blow")).setChecked(true);
        // Runs anything the checkbox change posted before the seek bar is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(seekBar.isEnabled());
        ((CheckBoxPreference) fragment.findPreference("no_blow")).setChecked(false);
        assertTrue(seekBar.isEnabled());

        // A rotation restores the fragment, which then gets no setContext.
        activity = controller.recreate().get();
        fragment = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
        // The restored fragment still enables the seek bar, as no_blow was left off.
        assertTrue(fragment.findPreference("sensor_sensitive").isEnabled());
    }
}
