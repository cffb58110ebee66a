/*
 * Launches the app through the manifest's launcher intent and checks that the splash screen loads,
 * animates its logo and, once the fake clock passes Const.MIN_WAIT, starts MainActivity and
 * finishes itself. MainActivity then runs with the intent the splash sent, through FluteTestHelp
 * so its sounds load. show prints each screen as text: the action bar and menu, then the view tree
 * under the content view.
 */
package pl.zenvaro.flute.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;

import pl.netigen.netigenads.NetigenAdsEngine;
import pl.zenvaro.flute.R;
import pl.zenvaro.flute.utils.Const;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app from its launcher entry as Android would, lets the splash hand over to
 * the flute screen, and prints what each screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void launcherSplashHandsOverToFlute() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The launcher activity is whatever the manifest declares, loaded by class name and built
        // with the launch intent as Android would.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<Activity> launcher = (Class<Activity>) Class.forName(launch.getComponent().getClassName());
        ActivityController<Activity> splash = Robolectric.buildActivity(launcher, launch).setup();
        assertEquals(SplashActivity.State.LOADED, SplashActivity.getState());
        show(splash.get());

        ImageView logo = splash.get().findViewById(R.id.loader_logo);
        Drawable firstFrame = logo.getDrawable();
        // Moves the main looper's clock 2100 ms on, running all work due by then; by then the logo
        // drawable must have changed.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertNotSame("the logo animates", firstFrame, logo.getDrawable());
        // By now Paper init has made its storage folder and the ads engine exists.
        assertTrue(new File(context.getFilesDir(), "io.paperdb").isDirectory());
        assertNotNull(NetigenAdsEngine.getInstance());

        // A further Const.MIN_WAIT passes the delayed hand-over, which starts MainActivity and
        // finishes the splash.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Const.MIN_WAIT));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
        splash.pause().stop().destroy();

        // Passes next on, so MainActivity gets the intent the splash sent; 0 means every sound
        // loads.
        ActivityController<MainActivity> main = FluteTestHelp.start(Robolectric.buildActivity(MainActivity.class, next), 0);
        show(main.get());
        System.out.println("dialog: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        FluteTestHelp.stop(main);
    }

    private static void show(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName());
        if (activity.getActionBar() != null) {
            System.out.println("action bar: " + (activity.getActionBar().isShowing() ? "shown" : "hidden")
                    + ", title " + activity.getTitle());
            // getOptionsMenu gives null if no menu was created, which ends the loop at once.
            Menu menu = shadowOf(activity).getOptionsMenu();
            for (int i = 0; menu != null && i < menu.size(); i++)
                System.out.println("menu item: " + name(activity, menu.getItem(i).getItemId()) + " \"" + menu.getItem(i).getTitle() + "\"");
        }
        show(activity, activity.findViewById(android.R.id.content), "");
    }

    private static void show(Activity activity, View view, String indent) {
        // Each line holds the simple class name, id entry name, gone or invisible, background and
        // image names, animated, then text in quotes; children follow two spaces deeper.
        StringBuilder line = new StringBuilder(indent + view.getClass().getSimpleName());
        // Views without an id skip the name, since looking up NO_ID would throw.
        if (view.getId() != View.NO_ID)
            line.append(" ").append(name(activity, view.getId()));
        if (view.getVisibility() != View.VISIBLE)
            line.append(view.getVisibility() == View.GONE ? " gone" : " invisible");
        if (view.getBackground() != null)
            line.append(" background ").append(drawable(activity, view.getBackground()));
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            line.append(" image ").append(drawable(activity, ((ImageView) view).getDrawable()));
        if (view.getAnimation() != null)
            line.append(" animated");
        if (view instanceof TextView)
            line.append(" \"").append(((TextView) view).getText()).append("\"");
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                show(activity, ((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String drawable(Activity activity, Drawable drawable) {
        // A drawable made from a resource has a positive source id and is shown by entry name;
        // otherwise a bitmap's shadow description is used, flattened to one line, and failing that
        // the class name.
        int id = shadowOf(drawable).getCreatedFromResId();
        if (id > 0)
            return name(activity, id);
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null)
            return shadowOf(((BitmapDrawable) drawable).getBitmap()).getDescription().replace('\n', ' ');
        return drawable.getClass().getSimpleName();
    }

    private static String name(Activity activity, int id) {
        // Throws Resources.NotFoundException for an id that is not a resource, such as one
        // assigned at run time.
        return activity.getResources().getResourceEntryName(id);
    }
}
