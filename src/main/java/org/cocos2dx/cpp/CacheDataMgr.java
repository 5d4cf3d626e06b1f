package org.cocos2dx.cpp;

import android.content.Context;

import java.io.File;

public class CacheDataMgr {

    /** Empties the app's cache dir, external cache dir and files dir, where the updates are unpacked. */
    public static void clearAppCache(Context context) {
        clearDir(context.getCacheDir());
        clearDir(context.getExternalCacheDir());
        clearDir(context.getFilesDir());
    }

    private static void clearDir(File dir) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteDirectory(file.getAbsolutePath());
        }
    }
}
