/*
 * Robolectric tests drive MainActivity the way a user does: a JPEG is written to the cache
 * directory, the button is clicked, and the pick result is fed back through the shadow activity.
 * The public static helpers writePhoto and pick are reused by the ShowImageActivity and GlobalFunc
 * tests to get a real photo and the intent that opens the flag screen.
 */
package com.torvario.showsomelove;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.torvario.showsomelove.util.GlobalConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Writes a solid-coloured JPEG of the given size, as a camera would leave one. */
    public static File writePhoto(String name, int width, int height, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        FileOutputStream out = new FileOutputStream(file);
        // Quality 100 keeps the solid colour close to the requested one after JPEG compression.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        out.close();
        return file;
    }

    /** Drives the launcher as a user does: click, pick the photo; returns the intent it starts. */
    public static Intent pick(File photo) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_choose_photo).performClick();
        ShadowActivity shadow = shadowOf(main);
        // The first started intent is the picker request, so its action and type are checked
        // before it is answered.
        Intent request = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, request.getAction());
        assertEquals("image/*", request.getType());
        // Answering with RESULT_OK and a file Uri makes onActivityResult copy the photo and start
        // the next screen, which the second getNextStartedActivity returns; if the copy fails
        // nothing is started and null comes back.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        return shadow.getNextStartedActivity();
    }

    @Test
    public void pickedPhotoIsCopiedAndOpened() throws Exception {
        File photo = writePhoto("picked.jpg", 40, 30, 0xFF3366CC);

        Intent started = pick(photo);

        assertEquals(ShowImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(GlobalConst.TEMP_IMAGE_FILE, started.getStringExtra("path"));
        // Comparing whole byte arrays shows the photo was copied byte for byte, not decoded and
        // re-encoded.
        assertArrayEquals(Files.readAllBytes(photo.toPath()),
                Files.readAllBytes(new File(GlobalConst.TEMP_IMAGE_FILE).toPath()));
        // SAVE_FOLDER exists after a pick, which the save and share tests in ShowImageActivityTest
        // depend on.
        assertTrue(new File(GlobalConst.SAVE_FOLDER).isDirectory());
    }

    @Test
    public void cancelledPickStartsNothing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_choose_photo).performClick();
        ShadowActivity shadow = shadowOf(main);

        // A cancelled result with null data must be ignored; null below means no activity was
        // started.
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_CANCELED, null);

        assertNull(shadow.getNextStartedActivity());
    }
}
