/*
 * Holds app-wide constants and switches, such as the main activity class the splash screen opens
 * and the Samsung flag that skips the ads engine.
 */
package pl.zenvaro.flute.utils;

import pl.zenvaro.flute.activities.MainActivity;

public class Const {
    public final static int MIN_WAIT = 5000;
    public final static int MAX_WAIT = 20000;
    public final static int REFRESH = 200;
    public static final boolean bitmapPreLoad = false;
    public static Class mainActivity = MainActivity.class;
    public static boolean isSamsung = false;
    public static boolean OPEN_MORE_APPS = false;
    public final static long FULL_SCREEN_TIME_LIMIT = 70000;
}
