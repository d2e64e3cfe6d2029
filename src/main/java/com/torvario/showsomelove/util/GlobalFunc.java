/*
 * Static image helpers: decode a file or an asset to about a given pixel count, rotate it by its
 * EXIF orientation, and read the display width. Both decoders make two passes. First a bounds-only
 * decode gives the dimensions, then a subsampled decode is scaled exactly to the pixel budget.
 * rotate replaces the bitmap and recycles the source, so callers keep only its return value.
 */
package com.torvario.showsomelove.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.io.InputStream;

public class GlobalFunc {

    // Decodes the file so that its pixel count is about resizeSize, honouring the EXIF orientation
    public static Bitmap getBitmap(String filepath, Context context, int resizeSize) {
        Bitmap bitmap = null;

        try {
            Uri uri = Uri.parse("file://" + filepath);
            InputStream in = context.getContentResolver().openInputStream(uri);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bounds-only pass fills outWidth and outHeight without allocating pixels. It
            // consumes the stream, which is why the stream is opened again below.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int orgSize = options.outWidth * options.outHeight;
            double orgSF = 1.0;
            int scale = 1;

            // Finds the first integer scale whose subsample fits the budget. Example: 4000x3000 =
            // 12,000,000 pixels with a budget of 2,000,000. Scale 2 gives 3,000,000, still too
            // many; scale 3 gives 1,333,333, which stops the loop. The scale is then stepped back
            // to 2, so the sample is never smaller than the budget before exact scaling.
            while (orgSize * (orgSF / Math.pow(scale, 2)) > resizeSize) {
                scale++;
            }

            in = context.getContentResolver().openInputStream(uri);

            // A scale of 1 means the image already fits, so it is decoded at full size with no
            // scaling.
            if (scale > 1) {
                scale--;
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap sampleBitmap = BitmapFactory.decodeStream(in, null, options);

                double height = sampleBitmap.getHeight();
                double width = sampleBitmap.getWidth();
                // y is the height at which width times height equals resizeSize, keeping the
                // sample's ratio. For a 2000x1500 sample, y = sqrt(2,000,000 / 1.333) ≈ 1224.7,
                // giving 1632x1224 = 1,997,568 pixels.
                double y = Math.sqrt(resizeSize / (width / height));

                Bitmap extraBitmap = Bitmap.createScaledBitmap(sampleBitmap, (int) (y / height * width), (int) y, true);

                if (!sampleBitmap.sameAs(extraBitmap)) {
                }

                bitmap = extraBitmap;
                System.gc();
            } else {
                bitmap = BitmapFactory.decodeStream(in);
            }

            in.close();

            // 0 matches no case below, so if EXIF can't be read the bitmap stays unrotated.
            int orientation = 0;
            try{
                ExifInterface exif = new ExifInterface(filepath);

                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            } catch (IOException e) {
                e.printStackTrace();
            }

            // Only 90, 180 and 270 degree turns are applied; mirrored orientations are left as
            // they are.
            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                bitmap = rotate(bitmap, 90);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                bitmap = rotate(bitmap, 180);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                bitmap = rotate(bitmap, 270);
            }

        } catch (IOException e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Uses the same sampling and scaling steps as getBitmap, but reads from the app's assets
     * through AssetManager.
     */
    public static Bitmap getBitmapFromAsset(String filepath, Context context, int resizeSize) {
        Bitmap bitmap = null;
        AssetManager assetManager = context.getAssets();
        try {
            InputStream in = assetManager.open(filepath);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(in, null, options);
            in.close();

            int orgSize = options.outWidth * options.outHeight;
            double orgSF = 1.0;
            int scale = 1;

            while (orgSize * (orgSF / Math.pow(scale, 2)) > resizeSize) {
                scale++;
            }

            in = assetManager.open(filepath);

            if (scale > 1) {
                scale--;
                options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inSampleSize = scale;
                Bitmap sampleBitmap = BitmapFactory.decodeStream(in, null, options);

                double height = sampleBitmap.getHeight();
                double width = sampleBitmap.getWidth();
                double y = Math.sqrt(resizeSize / (width / height));

                Bitmap extraBitmap = Bitmap.createScaledBitmap(sampleBitmap, (int) (y / height * width), (int) y, true);

                if (!sampleBitmap.sameAs(extraBitmap)) {
                }

                bitmap = extraBitmap;
                System.gc();
            } else {
                bitmap = BitmapFactory.decodeStream(in);
            }

            in.close();

            // The asset name is no file path, so EXIF is read from the asset itself; ExifInterface
            // takes a stream from API 24, and below that nothing is rotated.
            int orientation = 0;
            try{
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    in = assetManager.open(filepath);
                    ExifInterface exif = new ExifInterface(in);
                    in.close();

                    orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
                }

            } catch (IOException e) {
                e.printStackTrace();
            }

            if(orientation == ExifInterface.ORIENTATION_ROTATE_90){
                bitmap = rotate(bitmap, 90);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
                bitmap = rotate(bitmap, 180);
            }
            else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
                bitmap = rotate(bitmap, 270);
            }

        } catch (IOException e) {
            bitmap = null;
        }

        return bitmap;
    }

    /**
     * Returns a rotated copy and recycles the input. If memory runs out, the unrotated input is
     * returned instead.
     */
    private static Bitmap rotate(Bitmap image, int degrees) {
        if (degrees != 0 && image != null) {
            Matrix m = new Matrix();

            m.setRotate(degrees, (float) image.getWidth(),
                    (float) image.getHeight());

            try {
                int w = image.getWidth();
                int h = image.getHeight();
                Bitmap extraBitmap = Bitmap.createBitmap(image, 0, 0, w, h, m, true);

                // createBitmap may hand back the source itself; recycling it in that case would
                // destroy the result.
                if (image == extraBitmap) {
                    return image;
                }

                image.recycle();
                image = extraBitmap;

            } catch (OutOfMemoryError ex) {
                ex.printStackTrace();
            }
        }

        return image;
    }

    /**
     * Width of the default display in pixels. getSize is used from API 13 on, and the older
     * getWidth before that.
     */
    public static int getDisplayWidth(Context context){
        final int screenWidth;
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            display.getSize(size);
            screenWidth = size.x;
        } else {
            screenWidth = display.getWidth();  // deprecated
        }

        return screenWidth;
    }
}
