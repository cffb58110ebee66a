// Stand-in for the ads library's NetigenAdsEngine: there is no ads server, so it only logs.
package pl.netigen.netigenads;

import android.content.Context;
import android.util.Log;

public class NetigenAdsEngine {
    private static NetigenAdsEngine instance;

    public static synchronized void initialize(Context context) {
        if (instance == null)
            instance = new NetigenAdsEngine();
        Log.d("NetigenAdsEngine", "initialized for " + context.getPackageName());
    }

    public static NetigenAdsEngine getInstance() {
        return instance;
    }

    public void requestMoreApps(int count) {
        Log.d("NetigenAdsEngine", "more apps requested: " + count + ", no server to ask");
    }
}
