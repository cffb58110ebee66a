/*
 * Checks ViewPagerActivity: it opens on the rating page, whose yes button starts a view of this
 * app's market page, and openMoreApps switches to the second page.
 */
package pl.zenvaro.flute.activities;

import android.content.Intent;
import android.net.Uri;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import pl.zenvaro.flute.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewPagerActivityTest {

    private static int pageShown(ViewPagerActivity activity) {
        // The flipper is the parent of more_apps; child 0 is the rating page, 1 the more apps
        // page.
        return ((ViewFlipper) activity.findViewById(R.id.more_apps).getParent()).getDisplayedChild();
    }

    @Test
    public void ratingYesOpensStorePageOfThisApp() {
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        assertEquals(0, pageShown(activity));
        // The yes button is found by its tag inside fragments_placeholder.
        activity.findViewById(R.id.fragments_placeholder).findViewWithTag("RateUsYes").performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=pl.zenvaro.flute"), store.getData());
    }

    @Test
    public void moreAppsShowsSecondPage() {
        ViewPagerActivity activity = Robolectric.buildActivity(ViewPagerActivity.class).setup().get();
        activity.openMoreApps();
        // Runs the main looper so work posted by openMoreApps happens before the check.
        ShadowLooper.idleMainLooper();
        assertEquals(1, pageShown(activity));
    }
}
