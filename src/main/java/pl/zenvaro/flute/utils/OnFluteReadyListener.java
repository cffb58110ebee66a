package pl.zenvaro.flute.utils;

/**
 * interfejs dla informowania o zaladowaniu dzwieku.
 * Interface for informing when one or more sounds have been loaded.
 * Use
 * @see FluteMediaPlayer#setOnFluteReadyListener(OnFluteReadyListener) or
 * @see FlutePlayer#setOnFluteReadyListener(OnFluteReadyListener)
 * to register your interface.
 */
public interface OnFluteReadyListener {
    /**
     * error is true when at least one sound failed to load. FluteMediaPlayer always passes false.
     */
    public void onFluteReady(boolean error);
}
