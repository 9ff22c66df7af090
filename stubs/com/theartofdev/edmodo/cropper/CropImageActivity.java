// Stand-in for the android-image-cropper library, which no registry here serves: it asks for an
// image, crops it to the largest centred rectangle of the requested aspect ratio, with no crop
// window to adjust, and answers with the cropped file in the app's cache.
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CropImageActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Intent result = null;
        if (resultCode == RESULT_OK && data != null) {
            try {
                result = new Intent().putExtra(CropImage.EXTRA_RESULT, crop(data.getData()));
            } catch (Exception e) {
                Log.e("CropImageActivity", "Fail to crop image: " + e);
            }
        }
        setResult(result != null ? RESULT_OK : RESULT_CANCELED, result);
        finish();
    }

    private Uri crop(Uri source) throws Exception {
        Bitmap image;
        InputStream in = getContentResolver().openInputStream(source);
        try {
            image = BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
        int aspectX = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 1);
        int aspectY = getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 1);
        // Unlike the library, where the user adjusts a crop window, this stub always cuts the
        // largest centred rectangle. For example, a 1000x1000 image at 16:9 gives width min(1000,
        // 1777) = 1000, height 562 and top offset 219.
        int width = Math.min(image.getWidth(), image.getHeight() * aspectX / aspectY);
        int height = width * aspectY / aspectX;
        Bitmap cropped = Bitmap.createBitmap(image, (image.getWidth() - width) / 2, (image.getHeight() - height) / 2, width, height);

        File file = File.createTempFile("cropped", ".png", getCacheDir());
        OutputStream out = new FileOutputStream(file);
        try {
            cropped.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        return Uri.fromFile(file);
    }
}
