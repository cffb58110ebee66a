/*
 * Hosts a view pager fragment, opened on the rating page at start or on the more-apps page when
 * openMoreApps is called. The page index is set statically on ViewPagerFragment before a new
 * fragment is swapped into the placeholder. A flag tracked from onStart to onStop blocks fragment
 * transactions while the activity is stopped. Failures while opening are sent as an analytics
 * event instead of crashing.
 */
package pl.zenvaro.flute.activities;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import pl.zenvaro.flute.R;
import pl.zenvaro.flute.utils.Utils;
import pl.zenvaro.flute.viewPager.ViewPagerFragment;
import pl.netigen.netigenads.AnalyticsTrackers;

public class ViewPagerActivity extends Activity {
    private boolean shouldBeClosed;
    /**
     * True between onStart and onStop; committing a transaction after the state is saved throws,
     * so open and close requests are dropped while it is false.
     */
    private boolean canCommitFragments = true;
    private ViewPagerFragment viewPagerFragment;
    private FragmentTransaction fragmentTransaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_pager_activity);
        openRating();
    }

    @Override
    protected void onStop() {
        super.onStop();
        canCommitFragments = false;
    }

    @Override
    protected void onStart() {
        super.onStart();
        canCommitFragments = true;
    }

    public void openMoreApps() {
        ViewPagerFragment.setCurrentItem(1);
        openViewPager();
    }

    private void openRating() {
        ViewPagerFragment.setCurrentItem(0);
        openViewPager();
    }

    public void buttonClick(View view) {
        // Buttons are told apart by their tag; only RateUsYes acts, opening the store page for
        // this app's own package.
        switch ((String) view.getTag()) {
            case "RateUsYes":
                Utils.openMarketLink(this, getPackageName());
                break;
            default:
        }
    }

    private void openViewPager() {
        try {
            if (canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                viewPagerFragment = new ViewPagerFragment();
                fragmentTransaction.replace(R.id.fragments_placeholder, viewPagerFragment).commit();
            }
        } catch (Exception e) {
            AnalyticsTrackers.getInstance(this).get().send(new HitBuilders.EventBuilder().setCategory("Catch exception").setLabel("openViewPager(): " + e.getMessage()).build());
        }
    }

    private boolean isViewPagerOpened() {return viewPagerFragment != null;}

    private void closeViewPagerFragment() {
        if (viewPagerFragment != null && canCommitFragments) {
                fragmentTransaction = getFragmentManager().beginTransaction();
                fragmentTransaction.remove(viewPagerFragment);
                fragmentTransaction.commit();
                // Cleared so isViewPagerOpened reports false and a second close does nothing.
                viewPagerFragment = null;
        }
    }


}
