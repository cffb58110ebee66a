/*
 * Inflates a ViewFlipper and shows the child at a static index, so whatever setCurrentItem last
 * stored picks the page of each view created afterwards.
 */
package pl.zenvaro.flute.viewPager;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import pl.zenvaro.flute.R;

/**
 * Shows one of two pages: 0 the rating page, 1 the more-apps page. The page is chosen with
 * setCurrentItem before the fragment is committed.
 */
public class ViewPagerFragment extends Fragment {
    /**
     * Shared by every instance and read only in onCreateView, so a later change leaves a page
     * already shown as it is.
     */
    private static int currentItem = 0;

    public static void setCurrentItem(int item) {
        currentItem = item;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewFlipper pages = (ViewFlipper) inflater.inflate(R.layout.view_pager_fragment, container, false);
        pages.setDisplayedChild(currentItem);
        return pages;
    }
}
