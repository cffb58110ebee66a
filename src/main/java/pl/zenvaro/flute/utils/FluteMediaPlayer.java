/*
 * Plays flute notes with one looping MediaPlayer per sound resource. load creates all players,
 * marks the object ready and notifies the listener with no error; play, pause and release do
 * nothing until then. Only one note sounds at a time: play pauses every other player and records
 * the index, which isPlaying and playing() report, with -1 meaning silence.
 */
package pl.zenvaro.flute.utils;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

/**
 * Klasa używająca
 * @see MediaPlayer
 * do odtwarzania dźwięków fletu.
 */
public class FluteMediaPlayer {

    private MediaPlayer[] players = null;

    private OnFluteReadyListener onFluteReadyListener = null;
    private boolean ready = false;
    /**
     * Index of the note last started, or -1 after pause or before any play.
     */
    private int playing = -1;
    private int count = 0;


    /**
     * Metoda przygotowująca dźwięki do odtwarzania.
     * @param context   - kontekst, potrzebny do załadowania plików przy użyciu
     *                  @see MediaPlayer
     * @param resourceIds   - tablica identyfikatorów zasobów dźwiękowych
     */
    public void load(Context context, int[] resourceIds) throws IOException {
        players = new MediaPlayer[resourceIds.length];
        for (int i=0; i<players.length; i++) {
            // Created synchronously on the calling thread; looping keeps a held note sounding
            // until it is paused.
            players[i] = MediaPlayer.create(context, resourceIds[i]);
            players[i].setLooping(true);
        }
        ready = true;
        if (onFluteReadyListener!=null)
            onFluteReadyListener.onFluteReady(false);
    }


    public void setOnFluteReadyListener(OnFluteReadyListener onFluteReadyListener) {
        this.onFluteReadyListener = onFluteReadyListener;
    }



    public void play(int soundNr) {
        if (ready) {
            for (int i=0; i<players.length; i++) {
                // Other notes are paused, not stopped, so a note resumes from where it left off
                // when played again.
                if (players[i].isPlaying() && soundNr != i) {
                    players[i].pause();
                }
            }
            // If the same note is already playing, it keeps running instead of restarting.
            if (!players[soundNr].isPlaying()) {
                players[soundNr].start();

                Log.d("FlutePlayer", "playing " + soundNr);

            }
            playing = soundNr;
        }
    }


    public void pause() {
        if (ready) {
            for (int i=0; i<players.length; i++) {
                if (players[i].isPlaying()) {
                    players[i].pause();
                }
            }
            playing = -1;
        }
    }


    public void setVolume(float vol) {
        for (MediaPlayer player : players)
            player.setVolume(vol, vol);
    }


    public void release() {
        if (ready) {
            for (MediaPlayer player : players) {
                player.release();
            }
        }
    }


    public boolean isPlaying() {
        return playing >= 0;
    }


    public int playing() {
        return playing;
    }
}
