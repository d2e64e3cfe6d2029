/*
 * Shows a photo, passed as the "path" intent extra, with a half-transparent flag laid over it, and
 * lets the user save or share the combined picture. onCreate decodes the photo and posts a message
 * to mHandler. The handler polls until the image view has a size, then sizes the photo view, the
 * flag view and their container to the photo's aspect ratio. Picking a flag in the dialog replaces
 * the overlay bitmap and may show an interstitial ad. Every bottom-sheet action goes through
 * saveImageToFile, which renders the container to a JPEG; the share actions then send that file to
 * a package found by isExistPackage.
 */
package com.torvario.showsomelove;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torvario.showsomelove.util.FlagListAdapter;
import com.torvario.showsomelove.util.GlobalConst;
import com.torvario.showsomelove.util.GlobalFunc;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

public class ShowImageActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Absolute path of the chosen photo. It is read once in onCreate and only used for the decode
     * there.
     */
    String mStrImgPath;
    ImageView mImgBack;
    ImageView mImgFlag;
    /**
     * mBmpBack is recycled in onDestroy. mBmpFlag holds the flag currently shown and is recycled
     * when a new flag replaces it.
     */
    Bitmap mBmpBack;
    Bitmap mBmpFlag;

    /**
     * Measured size of mImgBack after layout. The photo is fitted inside this box.
     */
    int mScreenWidth;
    int mScreenHeight;

    /**
     * Holds both image views. Its drawing cache is what gets saved, so its size is set to match
     * the fitted photo exactly.
     */
    RelativeLayout mLayoutImage;

    InterstitialAd interstitial;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_image);

        mStrImgPath = getIntent().getStringExtra("path");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setContentInsetsAbsolute(0, 0);

        ActionBar ab = getSupportActionBar();
        ab.setDisplayHomeAsUpEnabled(false);
        ab.setDisplayShowTitleEnabled(false);
        ab.setDisplayShowCustomEnabled(true);

        findViewById(R.id.txt_select_flag).setOnClickListener(this);
        findViewById(R.id.img_upload).setOnClickListener(this);
        findViewById(R.id.txt_cancel).setOnClickListener(this);

        mImgBack = (ImageView)findViewById(R.id.img_back);
        mImgFlag = (ImageView)findViewById(R.id.img_flag);
        // The photo is decoded to roughly two million pixels and turned upright by its EXIF
        // orientation (see GlobalFunc.getBitmap).
        mBmpBack = GlobalFunc.getBitmap(mStrImgPath, ShowImageActivity.this, 2000000);

        mLayoutImage = (RelativeLayout)findViewById(R.id.layout_image);

        // Views report zero width until the first layout pass, so sizing is deferred to mHandler,
        // which reposts itself until the width is known.
        mHandler.sendEmptyMessageDelayed(0, 200);

        AdView adView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        interstitial = new InterstitialAd(ShowImageActivity.this);
        interstitial.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        interstitial.loadAd(adRequest);
        // Once an interstitial is closed, a fresh one is requested so the next displayInterstitial
        // call has an ad ready.
        interstitial.setAdListener(new AdListener() {
            public void onAdClosed() {
                super.onAdClosed();
                AdRequest adRequest = new AdRequest.Builder().build();
                interstitial.loadAd(adRequest);
            }

        });
    }

    /**
     * Shows only an ad that has already loaded; if none has, the call does nothing.
     */
    public void displayInterstitial() {
      if (interstitial.isLoaded()) {
        interstitial.show();
      }
    }

    // Waits until the image view is laid out, then fits the image area to the bitmap's aspect ratio
    Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            super.handleMessage(msg);

            if(mImgBack.getWidth() > 0){
                mScreenWidth = mImgBack.getWidth();
                mScreenHeight = mImgBack.getHeight();

                if(mBmpBack.getWidth() > 0 && mBmpBack.getHeight() > 0){
                    float imgRule = (float)mBmpBack.getWidth() / (float)mBmpBack.getHeight();
                    int layoutWidth;
                    int layoutHeight;
                    // Compares aspect ratios and fits the photo on the tighter side. Example: a
                    // 1080x1500 view (0.72) and a 4000x3000 photo (1.333). Since 0.72 is not
                    // greater than 1.333, the width limits, giving 1080 by 1080/1.333 = 810. A
                    // view wider than the photo's ratio is limited by height instead.
                    if((float)mScreenWidth / (float)mScreenHeight > imgRule){
                        layoutWidth = (int)((float)mScreenHeight * imgRule);
                        layoutHeight = mScreenHeight;
                    }
                    else{
                        layoutWidth = mScreenWidth;
                        layoutHeight = (int)((float)mScreenWidth / imgRule);
                    }

                    // The same params object goes to both image views, so the flag covers exactly
                    // the photo area. The container then gets the same width and height.
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)mImgBack.getLayoutParams();
                    lp.height = layoutHeight;
                    lp.width = layoutWidth;
                    mImgBack.setLayoutParams(lp);
                    mImgFlag.setLayoutParams(lp);

                    lp = (RelativeLayout.LayoutParams)mLayoutImage.getLayoutParams();
                    lp.height = layoutHeight;
                    lp.width = layoutWidth;
                    mLayoutImage.setLayoutParams(lp);

                    mImgBack.setImageBitmap(mBmpBack);
                }


            }
            else{
                // Layout has not happened yet, so this retries after 100 ms. onDestroy removes any
                // pending retry.
                mHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
    };

    @Override
    public void onDestroy(){
        super.onDestroy();

        if(mBmpBack != null){
            mBmpBack.recycle();
            mBmpBack = null;
        }

        // Dropping what=0 stops the polling loop from running against this destroyed activity.
        mHandler.removeMessages(0);
    }


    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.txt_select_flag){
            // Flag names double as asset names: choosing item i loads "<name>.png" from assets.
            final String[] items = getResources().getStringArray(R.array.flag_names);
            FlagListAdapter adapter = new FlagListAdapter(this, items);

            AlertDialog.Builder ab = new AlertDialog.Builder(this)
                    .setTitle(R.string.select_flag)
                    .setAdapter(adapter, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int item) {
                            Bitmap imgFlag = GlobalFunc.getBitmapFromAsset(items[item] + ".png", ShowImageActivity.this, 2000000);
                            mImgFlag.setImageBitmap(imgFlag);
                            // Alpha 0.5 lets the photo show through the flag, and this blend is
                            // what the drawing cache later captures.
                            mImgFlag.setAlpha(0.5f);

                            // The old flag is recycled only after the view already points at the
                            // new bitmap, so the view never draws a recycled one.
                            if(mBmpFlag != null){
                                mBmpFlag.recycle();
                                mBmpFlag = null;
                            }
                            mBmpFlag = imgFlag;

                            displayInterstitial();
                        }
                    });

            ab.show();
        }
        else if(view.getId() == R.id.img_upload){
            openBottomSheet();
        }
        else if(view.getId() == R.id.txt_cancel){
            finish();
        }
    }

    /**
     * Builds a full-width, wrap-content dialog anchored to the screen bottom. Each action
     * dismisses it before doing its work.
     */
    public void openBottomSheet(){
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet, null);
        TextView txtFacebook = (TextView) view.findViewById(R.id.txt_share_facebook);
        TextView txtTwitter = (TextView) view.findViewById(R.id.txt_share_twitter);
        TextView txtSave = (TextView) view.findViewById(R.id.txt_save_library);
        TextView txtCancel = (TextView) view.findViewById(R.id.txt_cancel);

        final Dialog bottomSheetDialog = new Dialog(ShowImageActivity.this, R.style.MaterialDialogSheet);
        bottomSheetDialog.setContentView(view);
        bottomSheetDialog.setCancelable(true);
        bottomSheetDialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        bottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
        bottomSheetDialog.show();

        txtFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();

                // false means the single fixed share file is overwritten, so repeated shares do
                // not pile up files.
                String filePath = saveImageToFile(false);
                if(filePath == null){
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("com.facebook.katana");
                intent.setType("image/jpeg");

                try{
                    File imageFileToShare = new File(filePath);
                    Uri uri = Uri.fromFile(imageFileToShare);
                    intent.putExtra(Intent.EXTRA_STREAM, uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // On success isExistPackage also makes the intent explicit. If no matching
                // activity exists, only a toast is shown.
                if(isExistPackage(intent, "com.facebook.katana")){
                    startActivity(intent);
                } else {
                    Toast.makeText(ShowImageActivity.this, "Facebook app isn't found", Toast.LENGTH_LONG).show();
                }
            }
        });

        txtTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();

                String filePath = saveImageToFile(false);
                if(filePath == null){
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setPackage("com.twitter.android");
                intent.setType("image/jpeg");

                try{
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if(isExistPackage(intent, "com.twitter.android")){
                    startActivity(intent);
                } else {
                    Toast.makeText(ShowImageActivity.this, "Twitter app isn't found", Toast.LENGTH_LONG).show();
                }
            }
        });

        txtSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
                // true writes a new "<millis>.jpg" in SAVE_FOLDER on each save, and the toast
                // reports that path.
                String filePath = saveImageToFile(true);
                if(filePath != null){
                    Toast.makeText(ShowImageActivity.this, "The image was saved in " + filePath, Toast.LENGTH_LONG).show();
                }
            }
        });

        txtCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheetDialog.dismiss();
            }
        });
    }

    // Points the intent at the first activity whose package starts with packageName
    private boolean isExistPackage(Intent intent, String packageName){
        boolean bRes = false;
        // The intent already carries setPackage, so the query only returns activities of that
        // package that accept the DEFAULT category.
        List<ResolveInfo> infos = getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo info : infos) {
            if (info.activityInfo.packageName.startsWith(packageName)) {
                intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                bRes = true;
                break;
            }
        }

        return bRes;
    }

    /**
     * Renders the container (photo plus flag) to a JPEG at quality 100 and returns its path. With
     * isSaved the name is the current millis in SAVE_FOLDER; otherwise the fixed SAVE_IMAGE_FILE
     * is overwritten. Returns null, after a toast, if the file could not be written.
     */
    private String saveImageToFile(boolean isSaved){
        String filePath = GlobalConst.SAVE_IMAGE_FILE;
        if(isSaved){
            filePath = GlobalConst.SAVE_FOLDER + "/" + System.currentTimeMillis() + ".jpg";
        }

        // Clears focus and pressed state so no highlight is drawn into the captured image.
        mLayoutImage.clearFocus();
        mLayoutImage.setPressed(false);

        // Caching must be enabled for getDrawingCache to return a bitmap. The previous setting is
        // restored at the end.
        boolean willNotCache = mLayoutImage.willNotCacheDrawing();
        mLayoutImage.setWillNotCacheDrawing(false);

        mLayoutImage.buildDrawingCache();
        Bitmap cacheBitmap = mLayoutImage.getDrawingCache();

        // A failed write (compress reports stream errors as false) gives null instead of the path.
        File file = new File(filePath);
        try{
            FileOutputStream out = new FileOutputStream(file);
            if(!cacheBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)){
                filePath = null;
            }
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            filePath = null;
        }

        // The cache is freed after every write, so the next call builds a new one showing the
        // current flag.
        cacheBitmap.recycle();
        mLayoutImage.destroyDrawingCache();
        mLayoutImage.setWillNotCacheDrawing(willNotCache);

        if(filePath == null){
            Toast.makeText(this, "The image couldn't be saved", Toast.LENGTH_LONG).show();
        }
        return filePath;
    }
}
