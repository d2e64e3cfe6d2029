/*
 * Robolectric tests for GlobalFunc.getBitmap, which takes a path, a context and a pixel limit;
 * photos come from MainActivityTest.writePhoto, and the tests check downscaling, EXIF rotation and
 * the result for a missing file.
 */
package com.torvario.showsomelove.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.torvario.showsomelove.MainActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GlobalFuncTest {

    Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void largePhotoIsScaledToAboutResizeSize() throws Exception {
        File photo = MainActivityTest.writePhoto("large.jpg", 400, 300, 0xFF808080);

        // The photo has 400 * 300 = 120000 pixels; the expected 200x150 is exactly 30000, the
        // limit passed here, with each side halved.
        Bitmap bitmap = GlobalFunc.getBitmap(photo.getPath(), mContext, 30000);

        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
    }

    @Test
    public void exifOrientationIsApplied() throws Exception {
        File photo = MainActivityTest.writePhoto("rotated.jpg", 400, 300, 0xFF808080);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // EXIF orientation 6 means the image must be turned 90 degrees clockwise, so width and
        // height swap.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();

        // 2000000 is above the photo's 120000 pixels, so no scaling applies and only the rotation
        // changes the size.
        Bitmap bitmap = GlobalFunc.getBitmap(photo.getPath(), mContext, 2000000);

        assertEquals(300, bitmap.getWidth());
        assertEquals(400, bitmap.getHeight());
    }

    @Test
    public void missingFileGivesNull() {
        // A missing file gives null rather than an exception.
        assertNull(GlobalFunc.getBitmap("/no/such/photo.jpg", mContext, 2000000));
    }
}
