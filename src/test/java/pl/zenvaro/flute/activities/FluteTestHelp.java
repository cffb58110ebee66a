/*
 * Drives MainActivity under Robolectric with a microphone whose every 16-bit frame is the static
 * sample, so a test sets the blow strength by writing that field. start installs the source, sets
 * the activity up and calls loadSounds, which waits for the worker threads and then settles each
 * sound load in the shadow pool. waitFor polls while running the main looper, so work posted from
 * background threads gets handled.
 */
package pl.zenvaro.flute.activities;

import android.app.AlertDialog;
import android.media.SoundPool;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs MainActivity as Android would, with a microphone that gives one 16-bit sample value. */
class FluteTestHelp {
    /**
     * Volatile because the recorder thread reads it while the test thread writes it; stop sets it
     * back to 0.
     */
    static volatile short sample = 0;

    /** Starts MainActivity, waits for its recorder and worker threads and reports each sound loaded. */
    static ActivityController<MainActivity> start(ActivityController<MainActivity> controller, int failingSound) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
                // Writes sample little-endian into each whole byte pair, so 0x1390 gives 0x90 then
                // 0x13; an odd last byte is left untouched.
                for (int i = offset; i + 1 < offset + size; i += 2) {
                    data[i] = (byte) sample;
                    data[i + 1] = (byte) (sample >> 8);
                }
                // Paces each read so the recording loop does not spin.
                sleep(5);
                return size;
            }
        });
        loadSounds(controller.setup().get(), failingSound);
        return controller;
    }

    /** Waits for the recorder and worker threads, then reports each sound loaded but failingSound. */
    static void loadSounds(final MainActivity activity, int failingSound) {
        // Ready once the read thread and player exist and the player's private ids array has a
        // nonzero last entry; these fields are read by name, so renaming them breaks the helper.
        waitFor(() -> activity.readThread != null && activity.player != null
                && ReflectionHelpers.getField(activity.player, "ids") != null
                && ((int[]) ReflectionHelpers.getField(activity.player, "ids"))[activity.sounds.length - 1] != 0);
        // Every sound loads except failingSound; passing 0 fails none, as no resource id is 0.
        for (int sound : activity.sounds)
            soundPool(activity).notifyResourceLoaded(sound, sound != failingSound);
        ShadowLooper.idleMainLooper();
    }

    static ActivityController<MainActivity> start() {
        return start(Robolectric.buildActivity(MainActivity.class), 0);
    }

    static void stop(ActivityController<MainActivity> controller) {
        sample = 0;
        controller.pause().stop().destroy();
    }

    static ShadowSoundPool soundPool(MainActivity activity) {
        return shadowOf((SoundPool) ReflectionHelpers.getField(activity.player, "player"));
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void touch(View view, int action) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    static void press(View view) {
        touch(view, MotionEvent.ACTION_DOWN);
    }

    /**
     * Fails with "timed out" after 5 s; the final idle runs whatever the last poll's threads
     * posted.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
        ShadowLooper.idleMainLooper();
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
