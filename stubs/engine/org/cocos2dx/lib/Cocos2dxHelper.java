// Stand-in for the cocos2d-x engine's helper, which is not rebuilt here: the engine's writable path is
// the app's files dir, set up when the engine's activity starts.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxHelper {
    private static String sFileDirectory;

    public static void init(Activity activity) {
        sFileDirectory = activity.getFilesDir().getAbsolutePath();
    }

    public static String getCocos2dxWritablePath() {
        return sFileDirectory;
    }
}
