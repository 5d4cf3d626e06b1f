package org.cocos2dx.cpp;

import java.io.File;

public class FileUtils {

    public static boolean deleteSingleFile(String filePath) {
        File file = new File(filePath);
        return file.isFile() && file.delete();
    }

    public static boolean renameFile(String oldPath, String newPath) {
        return new File(oldPath).renameTo(new File(newPath));
    }

    /** Deletes the folder and all that it holds; a plain file is deleted as well. */
    public static boolean deleteDirectory(String dirPath) {
        File dir = new File(dirPath);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                deleteDirectory(file.getAbsolutePath());
            }
        }
        return dir.delete();
    }
}
