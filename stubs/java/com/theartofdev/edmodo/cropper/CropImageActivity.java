// Stand-in for the image cropper library's CropImageActivity (not served here): a small working
// replacement that returns the whole picture as the crop (RESULT_OK with the source URI), or the
// error code 204 when no picture was given, then finishes.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

public class CropImageActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
        Intent result = new Intent();
        if (source != null) {
            Log.d("CropImageActivity", "whole picture kept: " + source);
            result.putExtra(CropImage.EXTRA_RESULT_URI, source);
            setResult(RESULT_OK, result);
        } else {
            Log.e("CropImageActivity", "no picture to crop");
            result.putExtra(CropImage.EXTRA_ERROR, new IllegalArgumentException("no picture to crop"));
            setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
        }
        finish();
    }
}
