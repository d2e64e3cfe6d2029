package com.torvario.showsomelove;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.torvario.showsomelove.util.GlobalConst;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The app's start: lets the user pick a photo and opens ShowImageActivity with a copy of it.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {

    static final int REQUEST_PICK_IMAGE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        findViewById(R.id.btn_choose_photo).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled pick leaves the launcher as it is.
        if(requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null || data.getData() == null){
            return;
        }

        // Saving and sharing write into SAVE_FOLDER, which FileOutputStream does not create.
        new File(GlobalConst.TEMP_FOLDER).mkdirs();
        new File(GlobalConst.SAVE_FOLDER).mkdirs();

        // The bytes are copied as they are, so the EXIF orientation that getBitmap reads stays.
        try{
            InputStream in = getContentResolver().openInputStream(data.getData());
            FileOutputStream out = new FileOutputStream(GlobalConst.TEMP_IMAGE_FILE);
            byte[] buffer = new byte[8192];
            int count;
            while((count = in.read(buffer)) > 0){
                out.write(buffer, 0, count);
            }
            out.close();
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        Intent intent = new Intent(MainActivity.this, ShowImageActivity.class);
        intent.putExtra("path", GlobalConst.TEMP_IMAGE_FILE);
        startActivity(intent);
    }
}
