/*
 * Checks MainActivity end to end under Robolectric: holes fingered by touch events, blows given
 * through the fake microphone of FluteTestHelp, and the sound index the player reports, besides
 * menus, dialogs and settings. Each test starts the activity, waits with waitFor for background
 * threads to react, and the @After method tears it down and resets the sample. Settings are
 * committed before start, since the activity reads them when it starts or resumes.
 */
package pl.zenvaro.flute.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import pl.zenvaro.flute.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.zenvaro.flute.activities.FluteTestHelp.click;
import static pl.zenvaro.flute.activities.FluteTestHelp.press;
import static pl.zenvaro.flute.activities.FluteTestHelp.sleep;
import static pl.zenvaro.flute.activities.FluteTestHelp.touch;
import static pl.zenvaro.flute.activities.FluteTestHelp.waitFor;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private MainActivity start() {
        controller = FluteTestHelp.start();
        activity = controller.get();
        return activity;
    }

    @After
    public void stop() {
        if (controller != null)
            FluteTestHelp.stop(controller);
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private void hold(int... holes) {
        for (int hole : holes)
            press(activity.findViewById(hole));
    }

    /**
     * The layout resource that inflated main_layout, which tells which button layout is shown.
     */
    private int layoutShown() {
        return shadowOf((android.view.View) activity.findViewById(R.id.main_layout)).getSourceLayoutResId();
    }

    /**
     * The drawable resource the main_layout background was made from, which tells the theme.
     */
    private int backgroundShown() {
        return shadowOf(activity.findViewById(R.id.main_layout).getBackground()).getCreatedFromResId();
    }

    @Test
    public void screenShowsThemeDialogAndFadesSplashOnceSoundsLoad() {
        // Built without FluteTestHelp.start, so no microphone source is installed; the defaults
        // give the both layout, the flettlozielone background and a first dialog showing
        // toast_txt.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        assertEquals(R.layout.activity_main_both, layoutShown());
        assertEquals(R.drawable.flettlozielone, backgroundShown());
        assertEquals(activity.getString(R.string.toast_txt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With the splash animation cleared first, the later check passes only if finishing the
        // loads starts a new one.
        activity.findViewById(R.id.splash).clearAnimation();
        FluteTestHelp.loadSounds(activity, 0);
        assertNotNull(activity.findViewById(R.id.splash).getAnimation());
        assertTrue(activity.isReady);
    }

    @Test
    public void blowOnGripPlaysItsNoteAndWeakBlowPausesIt() {
        start();
        hold(R.id.f0, R.id.f1, R.id.f2, R.id.f3);
        FluteTestHelp.sample = 0x1390; // 5008, just above the default threshold of 5000
        ShadowSoundPool pool = FluteTestHelp.soundPool(activity);
        // Holes f0 to f3 with a blow above the threshold give g4, which the player reports as
        // sound index 5.
        waitFor(() -> pool.wasResourcePlayed(R.raw.g4));
        assertEquals(5, activity.player.playing());
        // 4990 is under the 5000 threshold, so the note pauses.
        FluteTestHelp.sample = 4990;
        waitFor(() -> !activity.player.isPlaying());
    }

    @Test
    public void noBlowModePlaysKnownGripInSilence() {
        // commit writes at once, so the activity sees no_blow when it starts.
        prefs().edit().putBoolean("no_blow", true).commit();
        start();
        hold(R.id.f0, R.id.f1, R.id.f2, R.id.f3, R.id.f4);
        // Five held holes give f4 although sample stays 0.
        waitFor(() -> FluteTestHelp.soundPool(activity).wasResourcePlayed(R.raw.f4));
    }

    @Test
    public void wrongGripShowsToastAndPausesNote() {
        start();
        // A loud blow first, so a known grip plays index 10 before the grip changes.
        FluteTestHelp.sample = 8000;
        hold(R.id.f0);
        waitFor(() -> activity.player.playing() == 10);
        // Lifting f0 and pressing f1 leaves a grip the table lacks, which shows the wrong_grip
        // toast and pauses the note.
        touch(activity.findViewById(R.id.f0), MotionEvent.ACTION_UP);
        hold(R.id.f1);
        waitFor(() -> activity.getString(R.string.wrong_grip).equals(ShadowToast.getTextOfLatestToast()));
        waitFor(() -> !activity.player.isPlaying());
    }

    @Test
    public void gripTableGivesAlternateGripsOneNote() {
        prefs().edit().putBoolean("no_blow", true).commit();
        start();
        // These four holes and then f0, f1, f3, f5, f6 both give sound index 7; all holes are
        // lifted in between so the second grip starts from silence.
        int[] grip = {R.id.f0, R.id.f1, R.id.f3, R.id.f4};
        hold(grip);
        waitFor(() -> activity.player.playing() == 7);
        for (int hole : grip)
            touch(activity.findViewById(hole), MotionEvent.ACTION_UP);
        waitFor(() -> !activity.player.isPlaying());
        hold(R.id.f0, R.id.f1, R.id.f3, R.id.f5, R.id.f6);
        waitFor(() -> activity.player.playing() == 7);
    }

    @Test
    public void arrowFlipsHolesUpToItsOwnAndTheirStates() {
        start();
        ImageView arrow = activity.findViewById(R.id.a3);
        press(arrow);
        // 0b0000111100 is 60, bits 2 to 5; bits 0 and 1 are quarter and half, as the next test
        // shows, so arrow a3 closes flute buttons 0 to 3, as the loop checks.
        assertEquals(Integer.parseInt("0000111100", 2), activity.holes);
        assertTrue(arrow.isSelected());
        for (int i = 0; i < 8; i++)
            assertEquals(i < 4, activity.fluteButtons[i].isSelected());
        // Lifting the arrow opens all those holes again.
        touch(arrow, MotionEvent.ACTION_UP);
        assertEquals(0, activity.holes);
        assertFalse(arrow.isSelected() || activity.fluteButtons[0].isSelected());
    }

    @Test
    public void halfAndQuarterExcludeEachOther() {
        start();
        ImageView half = activity.findViewById(R.id.half);
        ImageView quarter = activity.findViewById(R.id.quarter);
        press(half);
        // half is bit 1 (0x02) and quarter bit 0 (0x01); pressing quarter drops half, and lifting
        // the already dropped half later leaves quarter set.
        assertEquals(0x02, activity.holes);
        press(quarter);
        assertEquals(0x01, activity.holes);
        assertFalse(half.isSelected());
        assertTrue(quarter.isSelected());
        touch(half, MotionEvent.ACTION_UP);
        assertEquals(0x01, activity.holes);
    }

    @Test
    public void fluteStaysSilentWhenOneSoundFailsToLoad() {
        prefs().edit().putBoolean("no_blow", true).commit();
        // The e5 load is reported failed, so the flute must stay silent.
        controller = FluteTestHelp.start(Robolectric.buildActivity(MainActivity.class), R.raw.e5);
        activity = controller.get();
        hold(R.id.f0, R.id.f1, R.id.f2, R.id.f3);
        // Silence cannot be waited for, so the test sleeps 200 ms and then checks nothing played.
        sleep(200);
        assertFalse(activity.isReady);
        assertFalse(FluteTestHelp.soundPool(activity).wasResourcePlayed(R.raw.g4));
    }

    @Test
    public void blowLevelIsTheSixteenBitSampleMagnitude() {
        start();
        FluteTestHelp.sample = -4992; // 0xEC80: the low byte is 0x80
        waitFor(() -> activity.blowPower != 0);
        // The magnitude of the whole 16-bit value; joining the bytes with the low byte
        // sign-extended would give -128 and so 128 instead.
        assertEquals(4992.0, activity.blowPower, 0.0);
    }

    @Test
    public void eightBitRecorderIsReadUnsignedOnTheSixteenBitScale() {
        start();
        AudioRecord eightBit = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_8BIT, activity.bufferSize);
        eightBit.startRecording();
        // The recorder field is swapped after start, so this passes only if the read loop uses the
        // current field on each read.
        activity.recorder = eightBit;
        FluteTestHelp.sample = 0x3030; // every byte is 48, that is 80 below the 8-bit midpoint 128
        // 80 << 8 is 20480: the distance below the 8-bit midpoint moved up to the 16-bit scale.
        waitFor(() -> activity.blowPower == 80 << 8);
    }

    @Test
    public void playCallThatThrowsReturns() throws InterruptedException {
        start();
        // sounds.length is one past the last index; the call must come back within 2 s with
        // nothing playing.
        Thread play = new Thread(() -> activity.player.play(activity.sounds.length));
        play.start();
        play.join(2000);
        assertFalse(play.isAlive() || activity.player.isPlaying());
    }

    /** A microphone that refuses every recorder, as when the permission is denied. */
    @Implements(AudioRecord.class)
    public static class RefusedMicrophone {
        /**
         * A fixed 640 bytes, so the activity still gets a positive minimum buffer size.
         */
        @Implementation
        protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
            return 640;
        }

        /**
         * Every recorder reports itself uninitialized, which the activity takes as a refused
         * microphone, so recorder stays null.
         */
        @Implementation
        protected int getState() {
            return AudioRecord.STATE_UNINITIALIZED;
        }
    }

    @Test
    @Config(shadows = RefusedMicrophone.class)
    public void noBlowModePlaysWhenTheMicrophoneIsRefused() {
        prefs().edit().putBoolean("no_blow", true).commit();
        start();
        assertNull(activity.recorder);
        hold(R.id.f0, R.id.f1, R.id.f2, R.id.f3, R.id.f4);
        waitFor(() -> FluteTestHelp.soundPool(activity).wasResourcePlayed(R.raw.f4));
    }

    @Test
    public void rotateFlipsPortraitAndReversePortrait() {
        start();
        shadowOf(activity).clickMenuItem(R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        shadowOf(activity).clickMenuItem(R.id.rotate);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void infoOpensRatingPager() {
        start();
        shadowOf(activity).clickMenuItem(R.id.info);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewPagerActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void adjustOpensSettingsAndResumeAppliesThem() {
        start();
        shadowOf(activity).clickMenuItem(R.id.adjust);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        // Opening settings does not finish the flute screen.
        assertFalse(activity.isFinishing());
        // radio_id 3 and radio_id_theme 2 are read back on resume as the none layout and the
        // flettlofioletowe background.
        prefs().edit().putBoolean("no_blow", true).putString("radio_id", "3").putString("radio_id_theme", "2").commit();
        controller.pause().resume();
        assertTrue(activity.noBlow);
        assertEquals(R.layout.activity_main_none, layoutShown());
        assertEquals(R.drawable.flettlofioletowe, backgroundShown());
    }

    @Test
    public void unknownLayoutAndThemeFallBackToBothAndGreen() {
        // Values outside the lists, 7 and 5, fall back to the both layout and the flettlozielone
        // background.
        prefs().edit().putString("radio_id", "7").putString("radio_id_theme", "5").commit();
        start();
        assertEquals(R.layout.activity_main_both, layoutShown());
        assertEquals(R.drawable.flettlozielone, backgroundShown());
    }

    @Test
    public void backKeyAsksBeforeExit() {
        start();
        activity.onBackPressed();
        // The negative button keeps the activity; only the positive one finishes it.
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dialogsSaveWhatTheAppReads() {
        start();
        AlertDialog adjust = activity.createAdjustDialog();
        adjust.show();
        ((SeekBar) adjust.findViewById(R.id.seekBar)).setProgress(30);
        ((CheckBox) adjust.findViewById(R.id.blowBox)).setChecked(true);
        // Progress 30 is stored under sensor_sensitive and gives a threshold of 7000, where the
        // default 50 gives 5000; the checked box turns no blow on.
        click(adjust, DialogInterface.BUTTON_POSITIVE);
        assertEquals(30, prefs().getInt("sensor_sensitive", 0));
        assertEquals(7000, activity.minSensitive);
        assertTrue(activity.noBlow);

        AlertDialog info = activity.createInfoDialog();
        info.show();
        assertEquals(activity.getString(R.string.info), shadowOf(info).getMessage().toString());
    }

    @Test
    public void layoutDialogSavesLayoutAndThemeAsSettingStrings() {
        start();
        AlertDialog dialog = activity.createLayoutDialog();
        dialog.show();
        ((RadioGroup) dialog.findViewById(R.id.buttonLayoutRadio)).check(R.id.radioItemLeft);
        ((RadioGroup) dialog.findViewById(R.id.themeLayoutRadio)).check(R.id.radioItemBlue);
        // radioItemLeft shows activity_main_left and radioItemBlue the flettloniebieskie
        // background.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals(R.layout.activity_main_left, layoutShown());
        assertEquals(R.drawable.flettloniebieskie, backgroundShown());

        dialog = activity.createLayoutDialog();
        dialog.show();
        // A fresh dialog checks the saved choices again, so the stored strings map back to the
        // same radio buttons.
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioItemLeft)).isChecked());
        assertTrue(((RadioButton) dialog.findViewById(R.id.radioItemBlue)).isChecked());
    }
}
