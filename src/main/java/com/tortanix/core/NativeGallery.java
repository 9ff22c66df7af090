/*
 * Moves saved images and videos into public shared storage and lets the user crop a gallery image,
 * reporting each outcome to the Unity object "GameRuntime". saveMedia checks write permission,
 * picks the target folder, copies with copyFile, queues a media scan and deletes the source.
 * readGalleryImage stores the output path in image_save_path and starts a square crop activity,
 * whose result onActivityResult must receive to copy the crop to that path.
 */
package com.tortanix.core;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NativeGallery
{
    private static final String TAG = "NativeGallery";
    /**
     * Written by readGalleryImage just before the crop starts and read by onActivityResult; a
     * second call before the result arrives replaces it.
     */
    private static String image_save_path;

    /**
     * Streams src into dest in 1024-byte chunks, so a 2500-byte file is written as 1024, 1024 and
     * 452 bytes. dest is created or truncated when opened; any open or I/O error returns false,
     * and whichever streams were opened are closed on every path.
     */
    private static boolean copyFile(File src, File dest)
    {
        InputStream in = null;
        OutputStream out = null;
        try
        {
            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0)
            {
                out.write(buf, 0, len);
            }

            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "Fail to copy file.");
        }
        finally
        {
            try { if (in != null) in.close(); } catch (IOException ignored) {}
            try { if (out != null) out.close(); } catch (IOException ignored) {}
        }
        return false;
    }

    /**
     * Resolves path under the public DCIM directory and creates it with any missing parents; if
     * that fails, the later copy fails and saveMedia reports failure.
     */
    private static File initFolder(String path)
    {
        File outputDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), path);
        if(!outputDirectory.isDirectory())
        {
            outputDirectory.mkdirs();
        }
        return outputDirectory;
    }

    /**
     * Posts to the UI thread; images answer TortaNix_SaveImageDone and videos
     * TortaNix_SaveVideoDone, with "0" for success and "1" for failure.
     */
    private static void OnSaveDone(final boolean isImage, final boolean result)
    {
        Utils.runOnUiThread(new Runnable()
        {
            public void run()
            {
                String method;
                if(isImage)
                {
                    method = "TortaNix_SaveImageDone";
                }
                else
                {
                    method = "TortaNix_SaveVideoDone";
                }
                Utils.sendMessageToUnity("GameRuntime", method, result ? "0" : "1");
            }
        });
    }

    /**
     * When write permission is missing this asks the user for it and returns false at once, so the
     * current save is dropped and must be called again after the grant.
     */
    private static boolean permissionCheck()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean isGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if(!isGranted)
        {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 171127);
        }

        return isGranted;
    }

    private static boolean permissionReadCheck()
    {
        int permissionCheck = ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, Manifest.permission.READ_EXTERNAL_STORAGE);
        boolean isGranted = (permissionCheck == PackageManager.PERMISSION_GRANTED);
        if(!isGranted)
        {
            ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 171127);
        }

        return isGranted;
    }

    /**
     * A successful crop is copied to the path stored by readGalleryImage and reported as "0".
     * Every other crop result reaches the "1" below; results of other requests are not answered.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == Activity.RESULT_OK) {
                try {
                    File pathFile = new File(image_save_path);
                    if(copyFile(new File(result.getUri().getPath()), pathFile))
                    {
                        Utils.sendMessageToUnity("GameRuntime", "TortaNix_ReadImageDone", "0");
                        return;
                    }
                }
                catch (Exception e)
                {
                    Log.e(TAG, "save image error: " + e.getStackTrace());
                }
            }
            Utils.sendMessageToUnity("GameRuntime", "TortaNix_ReadImageDone", "1");
        }
    }

    public static final void readGalleryImage(String path)
    {
        // Without read permission the crop is not started and no TortaNix_ReadImageDone is sent.
        if (permissionReadCheck()) {
            image_save_path = path;
            // Guidelines and a 1:1 aspect ratio force a square crop; the result returns with
            // CROP_IMAGE_ACTIVITY_REQUEST_CODE.
            CropImage.activity()
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .setAspectRatio(1, 1)
                    .start(UnityPlayer.currentActivity);
        }
    }

    public static final void saveMedia(String albumName, String path, boolean isImage)
    {
        if(!permissionCheck())
        {
            return;
        }

        File outputDirectory;
        // Images go to DCIM/albumName; videos always go to the public Movies directory and
        // albumName is ignored.
        if(isImage) {
            outputDirectory = initFolder(albumName);
        }
        else
        {
            outputDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }

        // Keeps the last path segment as the name: "/a/b/clip.mp4" gives idx 4 and "clip.mp4";
        // with no slash idx is -1 and the whole path is used.
        int idx = path.lastIndexOf("/");
        String name = path.substring(idx + 1);
        File srcFile = new File(path);
        File dstFile = new File(outputDirectory, name);
        if(copyFile(srcFile, dstFile))
        {
            // The scan makes the file visible to gallery apps; the listener is empty, so the done
            // message does not wait for it.
            MediaScannerConnection.scanFile(UnityPlayer.currentActivity, new String[]{dstFile.getPath()}, null,
                    new MediaScannerConnection.OnScanCompletedListener() {
                        public void onScanCompleted(String path, Uri uri) {
                        }
                    }
            );
            // Deleting the source after a good copy turns the save into a move.
            srcFile.delete();
            OnSaveDone(isImage,true);
        }
        else
        {
            OnSaveDone(isImage,false);
        }
    }
}
