/*
 * Robolectric tests for the flag screen. Each test first calls open, which goes through
 * MainActivityTest.pick so the activity gets the same path extra and copied file the launcher
 * gives it. Small helpers then click views and read back the result: the flag list from the latest
 * AlertDialog, the share sheet as the latest Dialog, and toasts and started intents through the
 * shadows. mActivity is set only by open, so every test must call it first.
 */
package com.torvario.showsomelove;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvario.showsomelove.util.GlobalConst;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ShowImageActivityTest {

    /**
     * White puts 255 in every channel, which the colour arithmetic in
     * saveToLibraryWritesPhotoWithFlag relies on.
     */
    static final int PHOTO_COLOR = 0xFFFFFFFF;

    ShowImageActivity mActivity;

    /** Opens the flag screen from the launcher on a white 400x300 photo and lets it fit the box. */
    void open() throws Exception {
        Intent intent = MainActivityTest.pick(MainActivityTest.writePhoto("photo.jpg", 400, 300, PHOTO_COLOR));
        mActivity = Robolectric.buildActivity(ShowImageActivity.class, intent).setup().get();
        // Advancing the looper clock by 200 ms also runs work posted with a delay, which a plain
        // idle would leave pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    Bitmap shown(int id) {
        // Throws if the ImageView holds no BitmapDrawable, so it is only called after an image has
        // been set.
        return ((BitmapDrawable) ((ImageView) mActivity.findViewById(id)).getDrawable()).getBitmap();
    }

    void pickFlag(int position) {
        mActivity.findViewById(R.id.txt_select_flag).performClick();
        // The latest dialog is the list that the txt_select_flag click just opened.
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(null, position, position);
    }

    Dialog openSheetAndClick(int id) {
        mActivity.findViewById(R.id.img_upload).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // Checking the sheet is showing before the click lets callers use isShowing afterwards as
        // proof that the clicked entry dismissed it.
        assertTrue(sheet.isShowing());
        sheet.findViewById(id).performClick();
        return sheet;
    }

    @Test
    public void photoIsShownInABoxOfItsAspect() throws Exception {
        open();

        Bitmap back = shown(R.id.img_back);
        // 400x300 is the written photo's size, so the back image is shown without downscaling.
        assertEquals(400, back.getWidth());
        assertEquals(300, back.getHeight());
        View box = mActivity.findViewById(R.id.layout_image);
        assertTrue(box.getLayoutParams().width > 0);
        // Height must be width times 3/4, the photo's 300/400 aspect, within 1 pixel for integer
        // rounding; a width of 1000 needs a height of 750.
        assertEquals(box.getLayoutParams().width * 3 / 4, box.getLayoutParams().height, 1);
    }

    @Test
    public void selectFlagListsFlagsAndLaysThePickedOneOver() throws Exception {
        open();
        mActivity.findViewById(R.id.txt_select_flag).performClick();
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] names = mActivity.getResources().getStringArray(R.array.flag_names);
        assertEquals(names.length, list.getAdapter().getCount());
        // Building row 1 straight from the adapter checks its label and thumbnail without laying
        // out or scrolling the list.
        View row = list.getAdapter().getView(1, null, list);
        assertEquals(names[1], ((TextView) row.findViewById(R.id.txt_flag)).getText().toString());
        Bitmap thumb = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.img_flag)).getDrawable()).getBitmap();
        assertEquals(141, thumb.getWidth());

        list.performItemClick(null, 0, 0);
        Bitmap first = shown(R.id.img_flag);
        // The flag is drawn half transparent over the photo.
        assertEquals(0.5f, mActivity.findViewById(R.id.img_flag).getAlpha(), 0f);
        pickFlag(1);

        Bitmap second = shown(R.id.img_flag);
        // Picking a second flag recycles the first flag's bitmap, so only the current one is held;
        // the new one must stay usable.
        assertTrue(first.isRecycled());
        assertFalse(second.isRecycled());
    }

    @Test
    public void shareSheetCancelDismissesIt() throws Exception {
        open();
        assertFalse(openSheetAndClick(R.id.txt_cancel).isShowing());
    }

    /**
     * Registers an activity with an ACTION_SEND filter for image/jpeg in the default category, so
     * a share to that package resolves; the Twitter test registers nothing.
     */
    ComponentName installFacebook() throws Exception {
        ComponentName facebook = new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity");
        shadowOf(mActivity.getPackageManager()).addActivityIfNotPresent(facebook);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        shadowOf(mActivity.getPackageManager()).addIntentFilterForActivity(facebook, filter);
        return facebook;
    }

    @Test
    public void shareOnFacebookStartsItsAppWithTheImage() throws Exception {
        open();
        ComponentName facebook = installFacebook();

        // Choosing a share target closes the sheet.
        assertFalse(openSheetAndClick(R.id.txt_share_facebook).isShowing());

        Intent started = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(facebook, started.getComponent());
        // The shared stream is the file Uri of SAVE_IMAGE_FILE, and decoding that file shows the
        // image was written before sharing.
        assertEquals(Uri.fromFile(new File(GlobalConst.SAVE_IMAGE_FILE)), started.getParcelableExtra(Intent.EXTRA_STREAM));
        assertNotNull(BitmapFactory.decodeFile(GlobalConst.SAVE_IMAGE_FILE));
    }

    @Test
    public void shareOnTwitterWithoutItsAppToasts() throws Exception {
        open();
        openSheetAndClick(R.id.txt_share_twitter);

        // With no matching app registered nothing is started and a toast explains why.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
        assertEquals("Twitter app isn't found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveToLibraryWritesPhotoWithFlag() throws Exception {
        open();
        pickFlag(2);
        // Comparing against Japan.png below assumes list position 2 shows that asset.
        openSheetAndClick(R.id.txt_save_library);

        String toast = ShadowToast.getTextOfLatestToast();
        String prefix = "The image was saved in ";
        // The toast ends with the saved file's path, so the test decodes the very file it names.
        assertTrue(toast.startsWith(prefix + GlobalConst.SAVE_FOLDER + "/"));
        Bitmap saved = BitmapFactory.decodeFile(toast.substring(prefix.length()));
        View box = mActivity.findViewById(R.id.layout_image);
        assertEquals(box.getWidth(), saved.getWidth());
        // The saved size matches the box, not the 400x300 photo, so the box as laid out is what
        // gets saved.
        assertEquals(box.getHeight(), saved.getHeight());
        // The red flag at alpha 0.5 over the white photo gives pink.
        int pixel = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        int flag = BitmapFactory.decodeStream(mActivity.getAssets().open("Japan.png")).getPixel(0, 0);
        // Each channel of a half-alpha overlay on white is (flag + 255) / 2, so a flag channel of
        // 200 gives 227; the tolerance of 6 absorbs JPEG loss.
        assertEquals((Color.red(flag) + 255) / 2, Color.red(pixel), 6);
        assertEquals((Color.green(flag) + 255) / 2, Color.green(pixel), 6);
        assertEquals((Color.blue(flag) + 255) / 2, Color.blue(pixel), 6);
    }

    @Test
    public void saveOrShareWithoutTheSaveFolderReportsFailure() throws Exception {
        open();
        installFacebook();
        File folder = new File(GlobalConst.SAVE_FOLDER);
        // File.delete fails on a non-empty directory, so the files go first and assertTrue
        // confirms the folder is gone.
        for (File file : folder.listFiles()) {
            file.delete();
        }
        assertTrue(folder.delete());

        openSheetAndClick(R.id.txt_save_library);
        assertEquals("The image couldn't be saved", ShadowToast.getTextOfLatestToast());
        openSheetAndClick(R.id.txt_share_facebook);
        // Even with a share target registered nothing starts, because the image could not be
        // written.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void toolbarCancelFinishes() throws Exception {
        open();
        // This txt_cancel is the one in the activity's own layout, not the share sheet's, and it
        // finishes the screen.
        mActivity.findViewById(R.id.txt_cancel).performClick();
        assertTrue(mActivity.isFinishing());
    }
}
