/*
 * Shows an animated splash screen while ads and the main screen are prepared. onCreate measures
 * the screen, decodes the background, caption and ten logo frames scaled to it, queues all frame
 * changes on a handler, then hands the main activity intent to the ad manager. A static State lets
 * other code see whether the splash is started, loaded or paused. onDestroy cancels pending frames
 * first, then recycles the frames and every bitmap held by image views under the layout root.
 */
package pl.zenvaro.flute.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import io.paperdb.Paper;

import pl.zenvaro.flute.R;
import pl.zenvaro.flute.utils.Const;
import pl.netigen.netigenads.AdmobManager;
import pl.netigen.netigenads.AnalyticsTrackers;
import pl.netigen.netigenads.NetigenAdsEngine;

public class SplashActivity extends Activity {
    private Bitmap[] logoBitmaps;
    private int screenWidth;
    private int screenHeight;
    private ImageView logo;
    private final Handler handler = new Handler();
    private final static double LOGO_DIM_X = 0.33;
    private final static double TEXT_DIM_X = 0.55;
    private static final int ANIM_FRAMES = 10;
    /**
     * Static, so it outlives the instance and reflects the last splash shown; it stays null until
     * the first onCreate.
     */
    private static SplashActivity.State state;

    public static SplashActivity.State getState() {
        return state;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_loader);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        state = State.STARTED;
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        logoAnimStuff();
        // LOADED is set once the views are built and the animation is queued, before ad loading
        // starts.
        state = State.LOADED;
        startLoadingStuff();
        AnalyticsTrackers.getInstance(getApplicationContext());
        Paper.init(this);

        // The ads engine and its more-apps request are skipped when the Samsung flag in Const is
        // set.
        if (!Const.isSamsung) {
            NetigenAdsEngine.initialize(getApplicationContext());
            NetigenAdsEngine.getInstance().requestMoreApps(200);
        }
    }

    private void logoAnimStuff() {
        loadLogos();
        setUpLayout();
        startLogoAnimation();
    }

    private void startLoadingStuff() {
        AdmobManager manager = AdmobManager.getInstance(this);
        manager.splashScreenOnCreate(getApplicationContext());
        manager.waitOrShowFullScreen(new Intent(getBaseContext(), Const.mainActivity), true, true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        state = State.STOPPED;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Queued frame runnables are removed before the bitmaps are recycled, otherwise a later
        // run would put a recycled bitmap on the logo.
        handler.removeCallbacksAndMessages(null);
        if (logoBitmaps != null) {
            for (Bitmap bitmap : logoBitmaps) {
                if (bitmap != null && !bitmap.isRecycled())
                    bitmap.recycle();
            }
        }
        clearMemory((ViewGroup) findViewById(R.id.loader_root));
    }

    public enum State {STARTED, LOADED, STOPPED}

    /**
     * @param placeholderResourceId resource id of the bitmap to decode
     * @param reqWidth              requested width in pixels, 0 to derive it from the aspect ratio
     * @param reqHeight             requested height in pixels
     * @return Bitmap for the resource with given id scaled to the requested size.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    private Bitmap getScaledBitmap(int placeholderResourceId, int reqWidth, int reqHeight) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the dimensions, so the sample size can be chosen before any
        // pixels are allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), placeholderResourceId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeResource(getResources(), placeholderResourceId, options);
        int oldHeight = bitmap.getHeight();
        // Ratio of the decoded height to the target; with reqWidth 0 the width keeps the aspect
        // ratio, e.g. decoded 600x400 to height 200 gives ratio 2 and width 300.
        double ratio = ((double) oldHeight) / reqHeight;
        if (reqWidth == 0) {
            reqWidth = (int) ((double) bitmap.getWidth() / ratio);
        }
        return Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true);
    }

    /**
     * Picks the largest power of two that keeps both halved dimensions above the request, e.g. a
     * 1000x1000 source for 330x330: 500 > 330 gives 2, then 250 stops the loop, so the decode is
     * 500x500. With reqWidth 0 the width test stays true, so the height alone sets the result.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;


            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Walks the view tree depth-first, releasing the bitmap of each ImageView found at any level.
     */
    private void clearMemory(ViewGroup ll) {
        int childCount = ll.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = ll.getChildAt(i);
            if (v instanceof ImageView) {
                releaseBitmap((ImageView) v);
            }
            if (v instanceof ViewGroup) {
                clearMemory((ViewGroup) v);
            }
        }
    }

    private void releaseBitmap(ImageView image) {
        if (image != null) {
            // The drawable is cast to BitmapDrawable; the view is cleared before recycling so it
            // no longer draws the recycled bitmap.
            BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
            if (drawable != null) {
                Bitmap bmp = drawable.getBitmap();
                image.setImageBitmap(null);

                if (bmp != null)
                    bmp.recycle();
            }
        }
    }

    private void loadLogos() {
        logoBitmaps = new Bitmap[ANIM_FRAMES];
        String packageName = getPackageName();
        for (int i = 0; i < ANIM_FRAMES; i++) {
            // Frames are looked up by name, loader_logo1 to loader_logo10, and scaled to a square
            // a third of the screen width, e.g. 356 pixels on a 1080-pixel-wide screen.
            int id = getResources().getIdentifier("loader_logo" + (i + 1), "drawable", packageName);
            logoBitmaps[i] = getScaledBitmap(id, (int) (screenWidth * LOGO_DIM_X), (int) (screenWidth * LOGO_DIM_X));
        }
    }

    private void setUpLayout() {
        ImageView bg = (ImageView) findViewById(R.id.loader_bg);
        bg.setImageBitmap(getScaledBitmap(R.drawable.loader_bg_portrait, screenWidth, screenHeight));

        ImageView netigen = (ImageView) findViewById(R.id.loader_netigen);
        RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams) netigen.getLayoutParams();
        netigen.setLayoutParams(rllp);
        // The caption is 55 percent of the screen width with its height in the fixed 193 to 693
        // proportion, e.g. 594 by 165 on a 1080-pixel-wide screen.
        netigen.setImageBitmap(getScaledBitmap(R.drawable.loader_netigen, (int) (screenWidth * TEXT_DIM_X), (int) (screenWidth * TEXT_DIM_X * 193 / 693)));

        logo = (ImageView) findViewById(R.id.loader_logo);
        rllp = (RelativeLayout.LayoutParams) logo.getLayoutParams();
        logo.setLayoutParams(rllp);
        logo.setImageBitmap(logoBitmaps[0]);
    }

    /**
     * Posts every frame change up front: 95 cycles of the 10 frames at 100 ms steps, each cycle
     * preceded by a 2000 ms pause, so the first frame shows at 2000 ms, the second cycle starts at
     * 5000 ms and the last post lands at 284900 ms.
     */
    private void startLogoAnimation() {
        final int ANIM_QTY = 95;
        final int ANIM_FREQ = 100;
        final int ANIM_PAUSE = 2000;
        int time = 0;

        for (int i = 0; i < ANIM_QTY * ANIM_FRAMES; i++) {
            // j is final per iteration, so each runnable captures its own frame index.
            final int j = i % ANIM_FRAMES;
            if (j == 0) {
                time += ANIM_PAUSE;
            }
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    logo.setImageBitmap(logoBitmaps[j]);
                }
            };
            handler.postDelayed(r, time);
            time += ANIM_FREQ;
        }
    }
}
