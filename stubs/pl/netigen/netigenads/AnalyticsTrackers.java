// Stand-in for the ads library's AnalyticsTrackers: its tracker logs the hits instead of sending them.
package pl.netigen.netigenads;

import android.content.Context;

import com.google.android.gms.analytics.Tracker;

public class AnalyticsTrackers {
    private static AnalyticsTrackers instance;
    private final Tracker tracker = new Tracker();

    public static synchronized AnalyticsTrackers getInstance(Context context) {
        if (instance == null)
            instance = new AnalyticsTrackers();
        return instance;
    }

    public Tracker get() {
        return tracker;
    }
}
