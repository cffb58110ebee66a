// Stand-in for the Paper storage library: init makes its storage folder in the app's files folder.
package io.paperdb;

import android.content.Context;

import java.io.File;

public class Paper {
    public static void init(Context context) {
        new File(context.getFilesDir(), "io.paperdb").mkdirs();
    }
}
