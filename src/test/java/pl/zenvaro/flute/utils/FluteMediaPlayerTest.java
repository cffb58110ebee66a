/*
 * Checks FluteMediaPlayer: it loads one looping MediaPlayer per raw sound, plays at most one at a
 * time and reports the index of the one playing.
 */
package pl.zenvaro.flute.utils;

import android.media.MediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.atomic.AtomicReference;

import pl.zenvaro.flute.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FluteMediaPlayerTest {

    @Test
    public void playsOneLoopingSoundAtATime() throws Exception {
        // Every source gets a 1000 ms duration and no preparation delay, so load can prepare under
        // the shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        FluteMediaPlayer flute = new FluteMediaPlayer();
        AtomicReference<Boolean> told = new AtomicReference<>();
        flute.setOnFluteReadyListener(told::set);
        flute.load(RuntimeEnvironment.getApplication(), new int[]{R.raw.c4, R.raw.d4});
        // The ready listener has been called with false by the time load returns.
        assertEquals(Boolean.FALSE, told.get());
        MediaPlayer[] players = ReflectionHelpers.getField(flute, "players");
        assertTrue(players[0].isLooping());

        flute.setVolume(0.5f);
        flute.play(0);
        // Starting index 1 stops index 0, and playing() then gives 1.
        flute.play(1);
        assertFalse(players[0].isPlaying());
        assertTrue(players[1].isPlaying());
        assertEquals(1, flute.playing());

        flute.pause();
        assertFalse(players[1].isPlaying() || flute.isPlaying());
        flute.release();
    }
}
