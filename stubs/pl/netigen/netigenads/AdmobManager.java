// Stand-in for the ads library's AdmobManager: no ad ever loads, so it only waits and starts the
// next screen, and the banner calls show nothing.
package pl.netigen.netigenads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RelativeLayout;

import pl.zenvaro.flute.utils.Const;

public class AdmobManager {
    private static final AdmobManager instance = new AdmobManager();
    private Activity activity;

    public static AdmobManager getInstance(Activity activity) {
        instance.activity = activity;
        return instance;
    }

    public void splashScreenOnCreate(Context context) {
        Log.d("AdmobManager", "no full screen ad to load");
    }

    /** Waits Const.MIN_WAIT, as if no ad came, then goes on as showFullScreenIfAvailable. */
    public void waitOrShowFullScreen(final Intent intent, final boolean start, final boolean finish) {
        final Activity waiting = activity;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                goOn(waiting, intent, start, finish);
            }
        }, Const.MIN_WAIT);
    }

    public void showFullScreenIfAvailable(Intent intent, boolean start, boolean finish) {
        goOn(activity, intent, start, finish);
    }

    private static void goOn(Activity activity, Intent intent, boolean start, boolean finish) {
        if (start)
            activity.startActivity(intent);
        if (finish)
            activity.finish();
    }

    public void onBannerAdResume(RelativeLayout layout) {
    }

    public void onBannerAdPause() {
    }
}
