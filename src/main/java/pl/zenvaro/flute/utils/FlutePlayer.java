package pl.zenvaro.flute.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

/**
 * Klasa używająca
 * @see SoundPool
 * do odtwarzania dźwięków fletu.
 */
public class FlutePlayer {

    private int[] ids = null;
    private SoundPool player = null;
    private OnFluteReadyListener onFluteReadyListener = null;
    private boolean ready = false;
    private boolean statusError = false;
    private int playing = -1;
    private int streamID = 0;
    private float volume = 1.0f;


    /**Konstruktor - nie potrzebuje żadnych parametrów, tworzona jest tu instancja
     * @see SoundPool
     * oraz przypisywany listener nasłuchujący czy wszytkie dźwięki zostały wczytane.
     * Jeśli nie wystąpi błąd wtedy zmienna 'ready' zostaje ustawiona na 'true'.
     *
     * */
    public FlutePlayer() {
        // Only one stream is allowed, so starting a sound replaces any other.
        player = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
        player.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

            // Counts completed loads. ready becomes true only after all of them finish and none
            // failed; the listener gets true if any load failed.
            int count = 0;

            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                Log.d("FlutePlayer", "zaladowano " + count + " dzwiek (" + ids[count] + ")");
                count++;

                if (status != 0)
                    statusError = true;

                if (count == ids.length) {
                    if (!statusError) {
                        ready = true;
                    }
                    if (onFluteReadyListener != null)
                        onFluteReadyListener.onFluteReady(statusError);
                }
            }
        });
    }

    /**
     * Metoda odpowiedzialna za wczytywanie plików dźniękowych.
     * Metoda uruchamiana jest w osobnym wątku !
     *
     * @param context   - potrzebny do metody SoundPool.load(..)
     * @param res       - tablica identyfikatorów zasobów dźwiękowych
     */
    public void load(final Context context, final int[] res) {
        // Loading runs on a separate thread. load() returns sample ids at once, and completion is
        // reported through the listener set in the constructor.
        new Thread(new Runnable() {

            @Override
            public void run() {
                ids = new int[res.length];
                for (int i = 0; i < res.length; i++) {
                    ids[i] = player.load(context, res[i], 1);
                }
            }
        }).start();
    }

    /**
     * Metoda dla przypisania OnFluteReadyListener.
     */
    public void setOnFluteReadyListener(OnFluteReadyListener onFluteReadyListener) {
        this.onFluteReadyListener = onFluteReadyListener;
    }

    /***
     * Metoda odpowiedzialna za odgrywanie dzwieku.
     * @param soundNr - numer identyfiaktora dzwieku ktory chcemy zagrac
     */
    public void play(int soundNr) {
        if (ready) {
            // Pauses every active stream before the new one starts.
            player.autoPause();

            boolean repeat = true; // file is loaded: try to play it.
            // Runs once: a play call that throws is printed and not retried.
            while (repeat) {
                try {
                    // Priority 1, loop -1 to repeat until paused, and rate 1 for normal pitch.
                    streamID = player.play(ids[soundNr], volume, volume, 1, -1, 1);
                    Log.d("flute player", "play sound " + streamID);
                    playing = soundNr;
                    repeat = false;
                } catch (Exception e) {
                    e.printStackTrace();
                    repeat = false;
                }
            }

        }
    }

    /***
     * metoda do wstrzymania odtwarzania dzwieku
     */
    public void pause() {
        if (ready) {
            player.autoPause();
            playing = -1;
        }
    }

    public void setVolume(float vol) {
        // The stored volume is used by the next play call.
        volume = vol;
        if (playing >= 0)
            player.setVolume(streamID, vol, vol);
    }


    public void release() {
        player.release();
    }


    public boolean isPlaying() {
        return playing >= 0;
    }


    public int playing() {
        return playing;
    }
}
