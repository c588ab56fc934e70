/*
 * Asks the system's content picker for images, with several allowed. On a successful answer it
 * refills the shared MyApplication.arrayImagePath with one path for each chosen item and opens
 * ImageActivity. The list is emptied first, so it holds only this pick. Whatever the answer, this
 * screen finishes and does not stay below the next one.
 */
package com.belrotor.phototogif.activity;

import android.content.ClipData;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import com.belrotor.phototogif.MyApplication;

/**
 * The start: the system's picker for several photos, whose file paths open the slideshow. A
 * cancelled pick closes the app.
 */
public class MainActivity extends BaseActivity {

    /**
     * Request code that matches the picker's answer in onActivityResult to this request.
     */
    private static final int PICK_IMAGES = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The picker opens on every creation, so a recreated screen asks again.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        startActivityForResult(intent, PICK_IMAGES);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGES && resultCode == RESULT_OK && data != null) {
            MyApplication.arrayImagePath.clear();
            // A multiple pick comes as ClipData, while a single one may come only through getData,
            // so both are checked; if neither is set, the list stays empty but ImageActivity still
            // opens.
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    MyApplication.arrayImagePath.add(convertMediaUriToPath(clipData.getItemAt(i).getUri()));
                }
            } else if (data.getData() != null) {
                MyApplication.arrayImagePath.add(convertMediaUriToPath(data.getData()));
            }
            startActivity(new Intent(this, ImageActivity.class));
        }
        finish();
    }
}
