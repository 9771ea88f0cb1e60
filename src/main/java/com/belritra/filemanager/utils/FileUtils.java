package com.belritra.filemanager.utils;

import java.io.File;

public class FileUtils {

    /**
     * False for a null path.
     */
    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }
}
