/*
 * Static fields carry values between the screens and the game: the user's name and card number,
 * the recorded video's path, update-notice settings, the SD card path and the resource version.
 * Nothing here sets them; other classes write and read them directly or through these accessors.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.content.pm.PackageManager;

import java.io.File;

/** State shared with the game. */
public class CppHelper {
    public static String defUserName;
    public static String defUserCard;
    public static String defVideoUrl;
    public static String defNoticeTime;
    public static String defDownLoadUrl;
    public static boolean isHaveNotice = false;

    private static String sdCardPath;
    /**
     * Package-private, so the tests in this package reset it directly.
     */
    static String resVersion;

    public static String getSDCardPath() {
        return sdCardPath;
    }

    public static void setSDCardPath(String path) {
        sdCardPath = path;
    }

    public static void setResVersion(String version) {
        resVersion = version;
    }

    public static String getAppVersionName(Context context) {
        try {
            // Looks up this app's own package, with flags 0 asking for no extra info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Gives null when the package manager cannot find the package.
            return null;
        }
    }

    /** Whether defVideoUrl names a recorded file that exists and is not empty. */
    public static boolean isVideoPass() {
        return defVideoUrl != null && new File(defVideoUrl).length() > 0;
    }
}
