/*
 * Turns screen fingerings plus breath on the microphone into flute notes. Touch listeners on the
 * hole, arrow, half and quarter buttons flip bits in a shared `holes` mask under `holesLock`. A
 * reader thread turns microphone buffers into an average amplitude, `blowPower`, under `blowLock`.
 * A player thread polls both every 15 ms, looks the mask up in `soundsMap`, and plays, keeps or
 * pauses a note through FlutePlayer. onCreate's background thread must set `isRecorderReady`
 * before onStart can start the two threads, and onStop clears `isRun` and joins them, while
 * layout, theme, sensitivity and no-blow mode come from default shared preferences.
 */
package pl.zenvaro.flute.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;

import java.util.LinkedHashMap;
import java.util.Map;

import pl.zenvaro.flute.R;
import pl.zenvaro.flute.utils.FlutePlayer;
import pl.zenvaro.flute.utils.OnFluteReadyListener;
import pl.netigen.netigenads.AdmobManager;

public class MainActivity extends Activity  {

    private Context context;


    /**
     * Eight hole buttons f0..f7, where index i owns bit i+2 of holes; setButtons rebuilds the
     * array each time a layout is inflated.
     */
    ImageView[] fluteButtons = null;
    /**
     * Seven arrow buttons; arrow i toggles holes f0..f(i+1) together.
     */
    ImageView[] arrowButtons = null;
    ImageView halfButton = null;
    ImageView quarterButton = null;
    RelativeLayout mainLayout = null;
    AlertDialog exitDialog = null;
    Toast wrongGrip = null;


    /**
     * Fingering mask: bit 0 is quarter, bit 1 is half, bits 2–9 are holes f0–f7. Touch listeners
     * on the UI thread write it and the play thread reads it, both under holesLock.
     */
    volatile int holes = 0;
    /**
     * Maps a fingering mask to an index into sounds. A mask with no entry means an unknown grip,
     * and several masks may share one index.
     */
    Map<Integer, Integer> soundsMap = new LinkedHashMap<Integer, Integer>();

    AudioRecord recorder = null;
    /**
     * Minimum buffer size set by findAudioRecord; it is also the size of the reader's byte buffer
     * and of each read.
     */
    int bufferSize;
    Thread readThread = null;
    Thread playThread = null;
    /**
     * Loop flag for both worker threads; set true just before they start and false in onStop
     * before they are joined.
     */
    volatile boolean isRun = false;
	/**
	 * When true, the play thread ignores blowPower and treats the flute as always blown.
	 */
	volatile boolean noBlow = false;
    /**
     * Mean absolute sample amplitude of the latest buffer, on a 0..32768 scale, guarded by
     * blowLock.
     */
    volatile double blowPower;
    float sensorSensitive;
    /**
     * Blow threshold in the same units as blowPower: (100 - sensitivity%) / 100 × 10000, so it
     * ranges over 0..10000.
     */
    int minSensitive;
    TextView textView = null;

    ActionBar actionBar = null;


    FlutePlayer player = null;
    /**
     * Set from the FlutePlayer ready callback. It stays false on a load error, which keeps the
     * play thread from calling the player.
     */
    boolean isReady = false;

	long loadStartTime;
	long loadEndTime;

	Animation fadeOut = null;
	ImageView splashScreen = null;
    /**
     * Raw resource ids for the 22 notes, indexed by the values stored in soundsMap and handed to
     * FlutePlayer.load.
     */
    int []sounds;

    /**
     * Inflates the layout and fills the fingering table on the UI thread, then runs the slower
     * setup on a background thread: wiring buttons, probing the microphone and loading sounds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        context = this;

        setContent();
        initSoundsMap();

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                // Lets the hardware volume keys adjust the music stream while this activity is in
                // front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);
                setButtons();
                recorder = findAudioRecord();
                // Tells the polling threads from onStart and onResume that recorder now holds its
                // final value, which is null when no format worked.
                isRecorderReady = true;

                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

                // Example: a stored sensitivity of 50 gives (100 - 50) / 100 = 0.5 and
                // minSensitive 5000; a sensitivity of 100 gives threshold 0.
                sensorSensitive = (100 - settings.getInt("sensor_sensitive", 50)) / 100.0f;
                minSensitive = (int) (sensorSensitive * 10000);
                player = new FlutePlayer();

                // The callback stores the load result and fades out the splash image once loading
                // succeeds or fails. The fade targets whichever splash view the current layout
                // holds.
                player.setOnFluteReadyListener(new OnFluteReadyListener() {
                    @Override
                    public void onFluteReady(boolean error) {
                        isReady = !error;
			            loadEndTime = System.currentTimeMillis();
			            Log.d("FlutePlayer", "Loaded in " + (loadEndTime - loadStartTime) + " ms (error: " + error + ")");
			            splashScreen.startAnimation(fadeOut);
                    }
                });
				// Paired with loadEndTime in the callback to log how long loading took.
				loadStartTime = System.currentTimeMillis();
                player.load(MainActivity.this, sounds);
            }
        });
        t.start();

        // Each onCreate shows a dialog with the app name and a message; its OK button only
        // dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.app_name).setMessage(R.string.toast_txt).setPositiveButton(R.string.ok,null);
        builder.create();
        builder.show();

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// noBlow is read here on the UI thread, separately from the background setup.
		noBlow = settings.getBoolean("no_blow", false);
    }

    /**
     * Each key is a 10-digit binary string parsed in base 2, so the leftmost digit is bit 9 (hole
     * f7) and the two rightmost are the half and quarter bits. Example: 0000011100 = 28 sets bits
     * 2–4, holes f0–f2 only, and maps to index 6, the A4 entry of sounds.
     */
    protected void initSoundsMap() {
        sounds = new int[] { // indexes are the sound numbers stored in soundsMap
            R.raw.c4,  R.raw.d4, R.raw.e4, R.raw.f4, R.raw.f_4, R.raw.g4, R.raw.a4, R.raw.a_4,
            R.raw.b4,  R.raw.c5, R.raw.c_5, R.raw.d5, R.raw.d_5, R.raw.e5, R.raw.f5, R.raw.f_5,
            R.raw.g5,  R.raw.g_5, R.raw.a5, R.raw.a_5, R.raw.b5, R.raw.c6
        };

        // All eight holes covered with no half or quarter bit: 1111111100 = 1020, which maps to
        // index 0.
        soundsMap.put(Integer.parseInt("1111111100", 2), 0); //C4
        soundsMap.put(Integer.parseInt("0111111100", 2), 1); //D4
        soundsMap.put(Integer.parseInt("0011111100", 2), 2); //E4
        soundsMap.put(Integer.parseInt("1101111100", 2), 3); //F4
        soundsMap.put(Integer.parseInt("0110111100", 2), 4); //F#/Gb4
        soundsMap.put(Integer.parseInt("0000111100", 2), 5); //G4
        soundsMap.put(Integer.parseInt("0000011100", 2), 6); //A4
        // Repeated values give alternate fingerings for the same note; only the keys have to
        // differ.
        soundsMap.put(Integer.parseInt("0001101100", 2), 7); //Bb4
        soundsMap.put(Integer.parseInt("0110101100", 2), 7); //Bb4
        soundsMap.put(Integer.parseInt("0000001100", 2), 8); //B4
        soundsMap.put(Integer.parseInt("0000110100", 2), 8); //B4
        soundsMap.put(Integer.parseInt("0000010100", 2), 9); //C5
        soundsMap.put(Integer.parseInt("0000011000", 2), 10); //C#/Db5
        soundsMap.put(Integer.parseInt("0001101000", 2), 10); //C#/Db5
        soundsMap.put(Integer.parseInt("0000000100", 2), 10); //C#/Db5
        soundsMap.put(Integer.parseInt("0000010000", 2), 11); //D5
        soundsMap.put(Integer.parseInt("0111110000", 2), 12); //D#/Eb5
        // From E5 upward, each note has two keys with the half bit (0x02) set that differ only in
        // bit 2, so hole f0 may be open or covered.
        soundsMap.put(Integer.parseInt("0011111010", 2), 13); //E5
        soundsMap.put(Integer.parseInt("0011111110", 2), 13); //E5
        soundsMap.put(Integer.parseInt("0101111010", 2), 14); //F5
        soundsMap.put(Integer.parseInt("0101111110", 2), 14); //F5
        soundsMap.put(Integer.parseInt("0010111010", 2), 15); //F#/Gb5
        soundsMap.put(Integer.parseInt("0010111110", 2), 15); //F#/Gb5
        soundsMap.put(Integer.parseInt("0000111010", 2), 16); //G5
        soundsMap.put(Integer.parseInt("0000111110", 2), 16); //G5
        soundsMap.put(Integer.parseInt("0001011010", 2), 17); //G#/Ab5
        soundsMap.put(Integer.parseInt("0001011110", 2), 17); //G#/Ab5
        soundsMap.put(Integer.parseInt("0000011010", 2), 18); //A5
        soundsMap.put(Integer.parseInt("0000011110", 2), 18); //A5
        soundsMap.put(Integer.parseInt("0111011010", 2), 19); //A#/Bb5
        soundsMap.put(Integer.parseInt("0111011110", 2), 19); //A#/Bb5
        soundsMap.put(Integer.parseInt("0011011010", 2), 20); //B5
        soundsMap.put(Integer.parseInt("0011011110", 2), 20); //B5
        soundsMap.put(Integer.parseInt("0011001010", 2), 21); //C6
        soundsMap.put(Integer.parseInt("0011001110", 2), 21); //C6

        // A further F4 fingering; its key is new, so no earlier entry is overwritten.
        soundsMap.put(Integer.parseInt("0001111100", 2), 3); //F4
    }

    /**
     * Starts the worker threads from a helper thread that polls every 100 ms until onCreate's
     * background setup has finished probing the recorder, so the UI thread is never blocked.
     */
    @Override
    protected void onStart(){
        super.onStart();
        Log.d("test", "onStart");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!isRecorderReady) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // initThreads reads bufferSize and recorder, so it may run only after
                // isRecorderReady is set.
                initThreads();
            }
        });

        t.start();
    }

    /**
     * Re-inflates the layout from current preferences, then starts recording once the recorder is
     * ready. Because onPause stops it, recording runs only while the activity is resumed.
     */
    @Override
    protected void onResume(){
	    super.onResume();
	    resumeAfterSettings();

        Log.d("test", "onResume");

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while(!isRecorderReady) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Skipped when findAudioRecord found no working format. The reader thread then
                // exits at once, blowPower stays 0, and only no-blow mode can sound.
                if (recorder != null)
                    recorder.startRecording();
            }
        });

        t.start();

        Log.d("test", "starting recording");

        onBannerAdResume();


    }

    /**
     * Sizes the ad container to full width and the smart-banner height plus 2 px, then hands it to
     * AdmobManager. Every setContent branch calls this because each inflate creates a new
     * adsLayout.
     */
    private void onBannerAdResume() {
        final int height = AdSize.SMART_BANNER.getHeightInPixels(this) + 2;
        final RelativeLayout adsLayout = (RelativeLayout) findViewById(R.id.adsLayout);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adsLayout.getLayoutParams();
        params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
        params.height = height;
        adsLayout.setGravity(Gravity.TOP);
        adsLayout.setLayoutParams(params);
        AdmobManager.getInstance(this).onBannerAdResume(adsLayout);
    }

    /**
     * Stops recording; the worker threads keep looping until onStop.
     */
    @Override
    protected void onPause(){
        super.onPause();
        Log.d("test", "onPause");

        if (recorder != null)
            recorder.stop();
        Log.d("test", "stopping record");

        AdmobManager.getInstance(this).onBannerAdPause();
    }

    /**
     * Clears isRun so both loops end, then waits for each thread. The reader finishes its current
     * read and the player its 15 ms sleep.
     */
    @Override
    protected void onStop(){
        super.onStop();
        Log.d("test", "onStop");

        isRun = false;
        boolean retry = true;
        // join is retried if it throws, so onStop returns only after the thread has ended. Nulling
        // the field afterwards lets onStart create fresh threads.
        while(retry && readThread != null){
            try {
                readThread.join();
                retry = false;
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }
        }
        readThread = null;

        retry = true;
        while(retry && playThread != null){
            try {
                playThread.join();
                retry = false;
            } catch (Exception e) {
                Log.d("Error", e.getMessage());
            }
        }
        playThread = null;
    }

    @Override
    protected void onRestart(){
        super.onRestart();
        Log.d("test", "onRestart");
    }

    /**
     * Releases the player and recorder and clears both fields; the null checks cover a recorder
     * that was never found.
     */
    @Override
    protected void onDestroy(){
        super.onDestroy();
        Log.d("test", "onDestroy");
        if (player != null)
            player.release();
        if (recorder != null)
            recorder.release();
        player = null;
        recorder = null;
    }

    /**
     * The exit dialog is built once and reused. Yes finishes the activity and No only dismisses
     * the dialog.
     */
    @Override
    public void onBackPressed(){
        if(exitDialog == null){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.exit_txt).setTitle(R.string.exit_title).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    finish();
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {

                }
            });
            exitDialog = builder.create();
        }

        exitDialog.show();
    }

    /**
     * Returns true for the three handled items; any other item goes to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = true;
        switch (item.getItemId()){
            case R.id.rotate:

                // Toggles between portrait and reverse portrait; any other current orientation
                // switches to reverse portrait.
                if(getRequestedOrientation() ==  ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                else
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                break;
            case R.id.info:
                Intent intent = new Intent(context, ViewPagerActivity.class);
                startActivity(intent);
                break;
            // Opens settings through AdmobManager instead of startActivity, passing it the
            // SettingsActivity intent and two flags.
            case R.id.adjust:
                Intent i = new Intent(context, SettingsActivity.class);
                AdmobManager admobManager = AdmobManager.getInstance(MainActivity.this);
                admobManager.splashScreenOnCreate(getApplicationContext());
                admobManager.showFullScreenIfAvailable(i,true,false);
	            break;

            default:
                consumed = super.onOptionsItemSelected(item);
        }
        return consumed;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * setButtonsDim needs measured view sizes, so it runs when the window gains focus; it is
     * skipped when the stored layout id is 4.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        if(hasFocus)
            if(Integer.valueOf(settings.getString("radio_id", "0")) != 4)
                setButtonsDim();
    }

    /**
     * Makes every arrow button and the half and quarter buttons square, with each side equal to
     * the measured height of the fourth arrow button (a4). Before the first layout pass that
     * height is 0.
     */
    public void setButtonsDim(){
        int dim = arrowButtons[3].getMeasuredHeight();
        for(ImageView image: arrowButtons){
            image.getLayoutParams().height = dim;
            image.getLayoutParams().width = dim;
            image.requestLayout();
        }

        quarterButton.getLayoutParams().height = dim;
        quarterButton.getLayoutParams().width = dim;
        quarterButton.requestLayout();

        halfButton.getLayoutParams().height = dim;
        halfButton.getLayoutParams().width = dim;
        halfButton.requestLayout();
    }

    /**
     * Looks up the buttons in the current layout and attaches touch listeners that edit holes. It
     * has to run again after every setContent because the old views are replaced.
     */
    public void setButtons(){
        fluteButtons = new ImageView[]{
                (ImageView) findViewById(R.id.f0),
                (ImageView) findViewById(R.id.f1),
                (ImageView) findViewById(R.id.f2),
                (ImageView) findViewById(R.id.f3),
                (ImageView) findViewById(R.id.f4),
                (ImageView) findViewById(R.id.f5),
                (ImageView) findViewById(R.id.f6),
                (ImageView) findViewById(R.id.f7)
        };
        arrowButtons = new ImageView[]{
                (ImageView) findViewById(R.id.a1),
                (ImageView) findViewById(R.id.a2),
                (ImageView) findViewById(R.id.a3),
                (ImageView) findViewById(R.id.a4),
                (ImageView) findViewById(R.id.a5),
                (ImageView) findViewById(R.id.a6),
                (ImageView) findViewById(R.id.a7)
        };
        halfButton = (ImageView) findViewById(R.id.half);
        quarterButton = (ImageView) findViewById(R.id.quarter);

        for (int i = 0; i < fluteButtons.length; i++) {
            final int nr = i;
            fluteButtons[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    // Both down and up flip the hole's bit, so pressing sets it and lifting clears
                    // it. 1 << nr + 2 parses as 1 << (nr + 2) because + binds tighter than <<, so
                    // f3 flips bit 5 (0x20).
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            synchronized (holesLock) {
                                holes = holes ^ (1 << nr + 2);
                            }
                            v.setSelected(!v.isSelected());
                            break;
                    }

                    return true;
                }
            });
        }

        for (int i = 0; i < arrowButtons.length; i++) {
            final int nr = i;

            arrowButtons[i].setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_UP:
                            synchronized(holesLock) {
                                // Arrow nr flips bits 2 to nr+3, which are the bits of holes
                                // f0..f(nr+1). Example: a3 (nr 2) flips bits 2–5, covering f0–f3
                                // in one touch.
                                for (int i = 0; i <= (nr + 1); i++) {
                                    holes = holes ^ (1 << (i + 2));
                                }
                            }
                            // Selection states are flipped to match: the arrow itself and each
                            // hole button it covers.
                            arrowButtons[nr].setSelected(!arrowButtons[nr].isSelected());
                            for (int i = 0; i <= nr + 1; i++) {
								fluteButtons[i].setSelected(!fluteButtons[i].isSelected());
                            }
                            break;
                    }


                    return true;
                }
            });
        }

        halfButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Half and quarter exclude each other: down clears both low bits and sets bit 1
                // (0x02), while up clears only bit 1.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        synchronized (holesLock) {
                            holes = (holes & ~0x03) | 0x02;
                        }
                        v.setSelected(true);
                        quarterButton.setSelected(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        synchronized (holesLock) {
                            holes = holes & ~0x02;
                        }
                        v.setSelected(false);
                        break;
                }

                return true;
            }
        });

        quarterButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Works like the half button but on bit 0 (0x01); pressing it deselects the half
                // button.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        synchronized (holesLock) {
                            holes = (holes & ~0x03) | 0x01;
                        }
                        v.setSelected(true);
                        halfButton.setSelected(false);
                        break;

                    case MotionEvent.ACTION_UP:
                        synchronized (holesLock) {
                            holes = holes & ~0x01;
                        }
                        v.setSelected(false);
                        break;
                }

                return true;
            }
        });
    }

	/**
	 * Set once by onCreate's background thread after findAudioRecord returns, and polled by
	 * onStart and onResume.
	 */
	volatile boolean isRecorderReady = false;
	/**
	 * Guards blowPower between the reader and player threads.
	 */
	Object blowLock = new Object();

    /**
     * Tries rates from 8000 to 44100 Hz, 8-bit before 16-bit and mono before stereo. It returns
     * the first AudioRecord that reaches STATE_INITIALIZED, or null if none does. The bufferSize
     * field keeps the value from the last attempt, which on success is the returned recorder's
     * size.
     */
    public AudioRecord findAudioRecord() {

        int[] sampleRates = new int[] { 8000, 11025, 22050, 44100 };
        for (int rate : sampleRates) {
            for (short audioFormat : new short[] { AudioFormat.ENCODING_PCM_8BIT, AudioFormat.ENCODING_PCM_16BIT }) {
                for (short channelConfig : new short[] { AudioFormat.CHANNEL_IN_MONO, AudioFormat.CHANNEL_IN_STEREO }) {
                    try {
                        bufferSize = AudioRecord.getMinBufferSize(rate, channelConfig, audioFormat);

                        // Combinations the device rejects are skipped without creating a recorder.
                        if (bufferSize != AudioRecord.ERROR_BAD_VALUE) {
                            // check if we can instantiate and have a success
                            AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, channelConfig, audioFormat,
                                    bufferSize);

                            if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
                                Log.d("AudioRecord", "Selected rate " + rate + "Hz, bits: "
                                        + (audioFormat == AudioFormat.ENCODING_PCM_8BIT ? "ENCODING_PCM_8BIT" : "ENCODING_PCM_16BIT")
                                        + ", channel: "
                                        + (channelConfig == AudioFormat.CHANNEL_IN_MONO ? "CHANNEL_IN_MONO" : "CHANNEL_IN_STEREO"));
                                return recorder;
                            }
                            // A recorder that failed to initialize is released before the next
                            // combination is tried.
                            recorder.release();
                        }
                    } catch (Exception e) {
                        // Constructor failures are logged and the search goes on with the next
                        // combination.
                        Log.e("AudioRecord", rate + "Exception, keep trying.", e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Guards every read-modify-write of holes by the touch listeners and the play thread's lookup.
     */
    Object holesLock = new Object();

    /**
     * Creates and starts the reader and player threads, which share blowPower and holes. isRun is
     * set before start so neither loop exits on its first check.
     */
    private void initThreads(){
        readThread = new Thread(new Runnable() {
            // Buffer size and skip are fixed when the thread is created. skip is samples per
            // millisecond, for example 44 at 44100 Hz, so about one sample per millisecond is
            // summed.
            byte []buffer = new byte[bufferSize];
            int skip = recorder == null ? 0 : recorder.getSampleRate() / 1000;

            @Override
            public void run() {
                while(isRun && recorder != null){
                    int read = recorder.read(buffer, 0, bufferSize);
                    long sum = 0;
                    double average = 0.0;

                    // 8-bit data has one byte per sample, so the index steps by skip. Each unsigned
                    // byte is centred on 128 and scaled to the 16-bit range.
                    if(recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT){
                        for (int i = 0; i < read; i+=skip) {
                            // Example: byte 0xFF gives (255 - 128) << 8 = 32512. Byte 0x00 gives
                            // -32768, whose absolute value 32768 wraps to -32768 in the short
                            // cast, and the next line turns it back into 32768.
                            int b = (short) Math.abs(((buffer[i] & 0xFF) - 128) << 8);
                            if( b < 0 )b*=-1;
                            sum+=b;
                        }
                        // Turns the byte count into the number of samples summed. With 800 bytes
                        // and skip 8, the loop visits indexes 0, 8, …, 792, which is 100 samples.
                        read /= skip;
                    }
                    else {
                        // 16-bit samples take two little-endian bytes, so the index steps by
                        // skip*2 and buffer[i+1] is the high byte; the i + 1 check drops a
                        // trailing odd byte.
                        for (int i = 0; i < read; i+=skip*2) {
                            if (i + 1 < read) {
                                int b = (short) Math.abs(toShort(buffer[i + 1], buffer[i]));
                                if( b < 0 )b*=-1;
                                sum+=b;
                            }
                        }
                        // Example: 1600 bytes with skip 8 step 16 bytes at a time, summing 100
                        // samples, and 1600 / 16 = 100.
                        read /= skip*2;
                    }

                    // A zero count leaves average at 0. A negative error count from read sums
                    // nothing, so the average is still zero (as -0.0).
                    if(read != 0){
                        average = sum / (double)read;
                        if(isNaN(average)) average = 0;
                    }

                    // Published under blowLock once per buffer; the player reads whatever value is
                    // latest.
                    synchronized (blowLock) {
                        blowPower = average;
                    }
                }
            }
        });

        playThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // bp keeps its last value while noBlow is on, and the noBlow condition alone then
                // decides.
                double bp = 0;
                Integer soundNr = -1;

                while(isRun){
                    synchronized (holesLock) {
                        // A mask with no entry yields null, for example holes == 0 when nothing is
                        // pressed.
                        soundNr = soundsMap.get(holes);
                    }

                    if (!noBlow) {
                        synchronized (blowLock) {
                            bp = blowPower;
                        }
                    }

                    // Nothing is played until the player reports a successful load.
                    if(isReady && player != null){
	                    // Example: sensitivity 50 gives minSensitive 5000, so an average amplitude
	                    // of 6000 sounds the note and 4000 pauses it.
	                    if(bp > minSensitive || noBlow){

		                    boolean playedBlownHole = false;

		                    //Determine whether to play or not to play a sound.
		                    //If the grip is unknown (soundNr = null), the sound is paused.
		                    if (soundNr != null) {
			                    //if current sound is differs from sound to play, play new sound, else do nothing.
			                    if (player.playing() != soundNr.intValue())
				                    player.play(soundNr);

			                    playedBlownHole = true;

		                    } else {
			                    //show warning that grip is incorrect
			                    showWrongGripToast();
		                    }

		                    // An unknown grip while blowing both shows the toast and pauses the
		                    // player, so an invalid fingering stays silent.
		                    if(!playedBlownHole){
			                    if(player.isPlaying())
				                    player.pause();
		                    }
	                    }
	                    else {
	                        if(player.isPlaying())
	                            player.pause();
	                    }
                    }

                    try {
                        // The 15 ms sleep sets how often grip and breath changes are polled, and
                        // it is where the loop notices isRun turning false.
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        isRun = true;
        readThread.start();
        playThread.start();
    }

    /**
     * The play thread can call this on every 15 ms loop while an unknown grip is blown. The single
     * Toast is created lazily on the UI thread and shown again on each call.
     */
    void showWrongGripToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (wrongGrip == null) {
                    wrongGrip = Toast.makeText(MainActivity.this, R.string.wrong_grip, Toast.LENGTH_SHORT);
                }
                wrongGrip.show();
            }
        });
    }

    /**
     * Example: toShort((byte) 0x01, (byte) 0xF4) gives 256 + 244 = 500, and toShort((byte) 0xFF,
     * (byte) 0x00) gives -256.
     */
    static short toShort(byte firstByte, byte secondByte){
        // Combines two bytes into a short, with the first argument as the high byte and the second,
        // taken unsigned, as the low byte.
        return (short) (((short) firstByte << 8) + (secondByte & 0xFF));
    }

    /**
     * Only NaN compares unequal to itself.
     */
    static boolean isNaN(double value){
        return value != value;
    }

    /**
     * Builds a dialog that edits the sensitivity percentage and the no-blow flag; values are saved
     * and applied only on Save.
     */
    public AlertDialog createAdjustDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final CheckBox blowBox;
        final TextView percentView;
        final SeekBar seekBar;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.adjust_dialog_layout, null);
	    builder.setView(view);
        percentView = (TextView) view.findViewById(R.id.percent);
        seekBar  = (SeekBar) view.findViewById(R.id.seekBar);
        blowBox = (CheckBox) view.findViewById(R.id.blowBox);
	    blowBox.setChecked(settings.getBoolean("no_blow", false));
        seekBar.setProgress(settings.getInt("sensor_sensitive",50));
        percentView.setText(settings.getInt("sensor_sensitive",50) + "%");
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                percentView.setText(i + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        builder.setTitle(R.string.menu_dialog_text).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor ed = settings.edit();
                        ed.putInt("sensor_sensitive", seekBar.getProgress());
	                    ed.putBoolean("no_blow", blowBox.isChecked());
                        ed.commit();

                        // Uses the same formula as onCreate: progress 80 gives 0.2 and
                        // minSensitive 2000, so a higher percentage lowers the blow threshold.
                        sensorSensitive = (100 - seekBar.getProgress()) / 100.0f;
                        minSensitive = (int) (sensorSensitive * 10000);
	                    // noBlow is read back from the preferences just committed, so it matches
	                    // the checkbox.
	                    noBlow = settings.getBoolean("no_blow", false);
                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }

    /**
     * Radio buttons are matched to stored preferences by their tag strings, so each stored
     * radio_id and radio_id_theme must equal the tag of a button in the dialog layout.
     */
    public AlertDialog createLayoutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final RadioGroup layoutRadioGroup;
        final RadioGroup themeRadioGroup;
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        LayoutInflater inflater = this.getLayoutInflater();
        View view = inflater.inflate(R.layout.layout_change_dialog, null);
        builder.setView(view);

        layoutRadioGroup = (RadioGroup) view.findViewById(R.id.buttonLayoutRadio);
        themeRadioGroup = (RadioGroup) view.findViewById(R.id.themeLayoutRadio);

        int idLayout = layoutRadioGroup.findViewWithTag(settings.getString("radio_id", "0")).getId();
        int idTheme = themeRadioGroup.findViewWithTag(settings.getString("radio_id_theme", "0")).getId();

        layoutRadioGroup.check(idLayout);
        themeRadioGroup.check(idTheme);

        builder.setTitle(R.string.menu_layout).setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences.Editor ed = settings.edit();
                        // The checked buttons' tags are stored as strings; setContent and setTheme
                        // parse them back into integers.
                        ed.putString("radio_id", (String) layoutRadioGroup.findViewById(layoutRadioGroup.getCheckedRadioButtonId()).getTag());
                        ed.putString("radio_id_theme", (String) themeRadioGroup.findViewById(themeRadioGroup.getCheckedRadioButtonId()).getTag());
                        ed.commit();
                        // Re-inflating replaces all views, so the buttons are looked up and wired
                        // again and the new splash image is faded out.
                        setContent();
                        setButtons();
			            splashScreen.startAnimation(fadeOut);

                    }
                }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }

	/**
	 * Reapplies preferences that SettingsActivity may have changed, namely noBlow, layout and
	 * theme. It then rewires the buttons and fades out the new splash image.
	 */
	public void resumeAfterSettings(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
		noBlow = settings.getBoolean("no_blow", false);
		setContent();
		setButtons();
		splashScreen.startAnimation(fadeOut);
	}


    /**
     * Plain info dialog; OK only dismisses it.
     */
    public AlertDialog createInfoDialog()
    {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.info_title).setMessage(R.string.info).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        return builder.create();
    }

    /**
     * Sets the main background and action bar drawable for theme index 0, 1 or 2, and any other
     * index uses the theme-0 drawables. It needs mainLayout and actionBar, so setContent calls it
     * after setting both.
     */
    public void setTheme(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        switch (Integer.valueOf(settings.getString("radio_id_theme","0"))) {
            case 0:
                mainLayout.setBackgroundResource(R.drawable.flettlozielone);
                actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pasekzielony));
                break;
            case 1:
                mainLayout.setBackgroundResource(R.drawable.flettloniebieskie);
                actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pasekniebieski));
                break;
            case 2:
                mainLayout.setBackgroundResource(R.drawable.flettlofioletowe);
                actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pasekzfioletowy));
                break;
            default:
                mainLayout.setBackgroundResource(R.drawable.flettlozielone);
                actionBar.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.pasekzielony));
                break;
        }
    }

    /**
     * Inflates one of four layouts chosen by the stored radio_id, with any unknown id using the
     * same layout as 0, and reattaches the ad banner that each layout contains. It then refreshes
     * the references that point into the new views.
     */
    public void setContent(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

        switch (Integer.valueOf(settings.getString("radio_id","0"))){
            case 0:
                this.setContentView(R.layout.activity_main_both);
	            onBannerAdResume();
	            break;
            case 1:
                this.setContentView(R.layout.activity_main_left);
	            onBannerAdResume();
	            break;
            case 2:
                this.setContentView(R.layout.activity_main_right);
	            onBannerAdResume();
	            break;
            case 3:
                this.setContentView(R.layout.activity_main_none);
	            onBannerAdResume();
	            break;
            default:
                this.setContentView(R.layout.activity_main_both);
	            onBannerAdResume();

	            break;
        }

        // The action bar is fetched and configured only on the first call; later calls reuse the
        // stored reference.
        if(actionBar == null){
            actionBar = this.getActionBar();
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.show();
        }

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        setTheme();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowHomeEnabled(true);

	    // The animation is reloaded and splashScreen is looked up in the new layout, so later
	    // fadeOut calls reach the visible splash image.
	    fadeOut = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        splashScreen = (ImageView)findViewById(R.id.splash);

    }
}
