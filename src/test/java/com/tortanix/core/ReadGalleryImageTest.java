/*
 * Plays out the whole gallery crop of Utils.readGalleryImage. Utils starts the cropper for a
 * result, and the cropper starts an image picker. The test answers the picker itself and feeds the
 * cropper's result back to MainActivity, which hands it on to Utils. The checks: a picked image
 * yields a centred square at the given path and TortaNix_ReadImageDone(0), a cancelled pick yields
 * 1, and without read permission only the permission request starts.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

public class ReadGalleryImageTest extends PluginTestBase {
    /** Starts the crop from Utils, answers its image picker and hands the crop's result back. */
    private void pickAndCrop(String path, Intent picked) {
        // Granting the permission first lets readGalleryImage go straight to the crop instead of
        // asking for it.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Utils.readGalleryImage(path);
        Intent cropRequest = shadowOf(activity).getNextStartedActivityForResult().intent;

        // Building the cropper from the exact intent Utils started gives it the same options Utils
        // chose.
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, cropRequest).setup().get();
        ShadowActivity shadowCrop = shadowOf(crop);
        Intent pick = shadowCrop.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // Without a picked intent the picker answers RESULT_CANCELED, which is how the cancelled
        // case is produced.
        shadowCrop.receiveResult(pick, picked == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, picked);
        // The cropper finishes in both cases, after cropping and after a cancel.
        assertTrue(crop.isFinishing());

        // Returning the result against the original request intent keeps the request code that
        // Utils used, so Utils recognises the result.
        shadowOf(activity).receiveResult(cropRequest, shadowCrop.getResultCode(), shadowCrop.getResultIntent());
    }

    @Test
    public void pickedImageIsCroppedToACentredSquareAtPath() throws Exception {
        // The image is 40 by 20, red at x 0 to 9 and 30 to 39 and blue from 10 to 29. A centred 20
        // by 20 square covers x 10 to 29, so both of its checked corners are blue.
        Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) {
                image.setPixel(x, y, x < 10 || x >= 30 ? Color.RED : Color.BLUE);
            }
        }
        File source = new File(activity.getCacheDir(), "picked.png");
        FileOutputStream out = new FileOutputStream(source);
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        File path = new File(activity.getFilesDir(), "avatar.png");

        pickAndCrop(path.getPath(), new Intent().setData(Uri.fromFile(source)));

        // Exactly one message may reach the game, and it reports success.
        assertEquals("[GameRuntime.TortaNix_ReadImageDone(0)]", unityMessages().toString());
        Bitmap cropped = BitmapFactory.decodeFile(path.getPath());
        assertEquals(20, cropped.getWidth());
        assertEquals(20, cropped.getHeight());
        assertEquals(Color.BLUE, cropped.getPixel(0, 0));
        assertEquals(Color.BLUE, cropped.getPixel(19, 19));
    }

    @Test
    public void cancelledPickSendsFailure() {
        pickAndCrop(new File(activity.getFilesDir(), "avatar.png").getPath(), null);
        assertEquals("[GameRuntime.TortaNix_ReadImageDone(1)]", unityMessages().toString());
    }

    @Test
    public void withoutPermissionNoCropStarts() {
        Utils.readGalleryImage(new File(activity.getFilesDir(), "avatar.png").getPath());
        // Only the permission request starts, no crop.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Nothing follows the permission request, so no crop was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
