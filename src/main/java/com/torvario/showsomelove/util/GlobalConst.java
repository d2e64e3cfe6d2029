/*
 * Fixed file locations under external storage: a hidden temp folder, and a visible folder for
 * saved and shared images.
 */
package com.torvario.showsomelove.util;

import android.os.Environment;

public class GlobalConst {

    /**
     * The leading dot marks the temp folder as hidden in file listings.
     */
    public static final String TEMP_IMAGE_FILE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.showsomelove/temp.jpg";
    public static final String TEMP_FOLDER = Environment.getExternalStorageDirectory().getAbsolutePath()  + "/.showsomelove";

    public static final String SAVE_FOLDER = Environment.getExternalStorageDirectory() + "/showsomelove";
    /**
     * This lies inside SAVE_FOLDER and is overwritten by every share.
     */
    public static final String SAVE_IMAGE_FILE = Environment.getExternalStorageDirectory() + "/showsomelove/temp.jpg";
}
