/*
 * Launches Android share sheets for text, images and videos and reports the outcome to the Unity
 * object "GameRuntime". Media is first copied into a "share" folder under the app's external files
 * directory and exposed through a FileProvider content URI, with read access granted to the
 * receiver; if that fails, image and video shares fall back to plain text. share, shareImage and
 * shareVideo start the chooser with NATIVE_SHARE_REQUEST_CODE, and onActivityResult turns a result
 * carrying that code into a TortaNix_NativeShareDone message.
 */
package com.tortanix.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

public class NativeShare
{
    private static final String TAG = "NativeShare";
    private static final int NATIVE_SHARE_REQUEST_CODE = 171127;

    /**
     * Flag and text are joined with no separator, giving for example "0Unknown", "1canceled" or
     * just "1".
     */
    private static void onNativeShareDone(final boolean isSuccess, final String msg)
    {
        Utils.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Utils.sendMessageToUnity("GameRuntime", "TortaNix_NativeShareDone", isSuccess ? "0" + msg : "1" + msg);
            }
        });
    }

    /**
     * Copies in 1024-byte chunks; dest is created or truncated, and any open or I/O error returns
     * false after closing whichever streams were opened.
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
     * mkdirs runs on every call so the folder exists before getResUri copies into it; a file with
     * the same name already there is overwritten by that copy.
     */
    private static File initShareDirectory()
    {
        File shareDirectory = new File(UnityPlayer.currentActivity.getExternalFilesDir(null), "share");
        if(shareDirectory.isDirectory())
        {
            shareDirectory.delete();
        }
        shareDirectory.mkdirs();

        return shareDirectory;
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if(requestCode == NATIVE_SHARE_REQUEST_CODE)
        {
            // Every RESULT_OK counts as success; the text is the package of the component in data,
            // or "Unknown" when data is null or reading the component throws and the catch keeps
            // the default.
            if(resultCode == Activity.RESULT_OK)
            {
                String packageName = "Unknown";
                if(data != null)
                {
                    try {
                        ComponentName name = data.getComponent();
                        packageName = name.getPackageName();
                    } catch (Exception e) {
                        Log.e(TAG, "Can't get package name.");
                    }
                    onNativeShareDone(true, packageName);
                }
                else
                {
                    onNativeShareDone(true, packageName);
                }
            }
            else if(resultCode == Activity.RESULT_CANCELED)
            {
                // A cancel reports "1canceled"; any other result code reports "1" alone.
                onNativeShareDone(false, "canceled");
            }
            else
            {
                onNativeShareDone(false, "");
            }
        }
    }

    /**
     * The subject is added only for a non-empty title; url travels only appended to message after
     * a newline, so "Hi" and "x" give "Hi\nx", and with an empty message neither is attached.
     */
    private static Intent createCommonIntent(String title, String message, String url)
    {
        Intent intent = new Intent(Intent.ACTION_SEND);
        if(title != null && title.length() > 0) {
            intent.putExtra(Intent.EXTRA_SUBJECT, title);
        }

        if(message != null && message.length() > 0) {
            intent.putExtra(Intent.EXTRA_TEXT, message + "\n" + url);
        }

        return intent;
    }

    /**
     * Copies the file at path into the share directory and returns a FileProvider content URI for
     * the copy. Returns null if the copy or the URI lookup fails.
     */
    private static Uri getResUri(String path)
    {
        File shareDirectory = initShareDirectory();
        Context appContext = UnityPlayer.currentActivity.getApplicationContext();
        // getUriForFile throws, and null is returned, when no provider with this authority covers
        // the share folder.
        String authority =  UnityPlayer.currentActivity.getPackageName() + ".fileprovider";
        // Takes the name after the last slash, or the whole path when there is none, so the copy
        // keeps the source file name.
        int idx = path.lastIndexOf("/");
        String name = path.substring(idx + 1);
        File dstFile = new File(shareDirectory, name);
        File srcFile = new File(path);
        if(copyFile(srcFile, dstFile))
        {
            try {
                return FileProvider.getUriForFile(appContext, authority, dstFile);
            } catch (Exception e) {
                Log.e(TAG, "Fail to load external file." + e);
            }
        }

        return null;
    }

    public static void share(String title, String message, String url)
    {
        Intent intent = createCommonIntent(title, message, url);
        intent.setType("text/plain");

        // The chooser has an empty title; the request code is what lets onActivityResult recognise
        // the result.
        Intent chooser = Intent.createChooser(intent, "");
        UnityPlayer.currentActivity.startActivityForResult(chooser, NATIVE_SHARE_REQUEST_CODE);
    }

    public static void shareImage(String title, String message, String url, String res)
    {
        Intent intent = createCommonIntent(title, message, url);
        Uri uri = getResUri(res);
        if(uri != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("image/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            intent.setType("text/plain");
        }

        Intent chooser = Intent.createChooser(intent, "");
        UnityPlayer.currentActivity.startActivityForResult(chooser, NATIVE_SHARE_REQUEST_CODE);
    }

    public static void shareVideo(String title, String message, String url, String res)
    {
        Intent intent = createCommonIntent(title, message, url);
        Uri uri = getResUri(res);
        if(uri != null)
        {
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            intent.setType("video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            intent.setType("text/plain");
        }

        Intent chooser = Intent.createChooser(intent, "");
        UnityPlayer.currentActivity.startActivityForResult(chooser, NATIVE_SHARE_REQUEST_CODE);
    }

    public static boolean instagramInstalled()
    {
        // getPackageInfo throws NameNotFoundException when the hard-coded package is absent, which
        // becomes false.
        PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
        try
        {
            pm.getPackageInfo("com.instagram.android", PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Targets Instagram directly through setPackage. If no Instagram activity handles the type, or
     * the file can't be given a content URI, it returns without starting anything or reporting
     * back. It uses startActivity, so no result reaches onActivityResult and no
     * TortaNix_NativeShareDone is sent.
     */
    public static void shareToInstagram(String res, boolean isVideo)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        if(isVideo)
            share.setType("video/mp4");
        else
            share.setType("image/*");

        // Lists activities that accept this MIME type; if the list is empty nothing is started.
        List<ResolveInfo> resInfo = UnityPlayer.currentActivity.getPackageManager().queryIntentActivities(share, 0);
        if (!resInfo.isEmpty()){
            boolean isInstagramInstalled = false;
            for (ResolveInfo info : resInfo) {
                if (info.activityInfo.packageName.equalsIgnoreCase("com.instagram.android")){
                    // The file is copied only once a matching activity is found, and a failed copy
                    // ends the call silently.
                    Uri uri = getResUri(res);
                    if (uri == null)
                        return;
                    share.putExtra(Intent.EXTRA_STREAM, uri);
                    share.setPackage(info.activityInfo.packageName);
                    share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    isInstagramInstalled = true;
                    break;
                }
            }
            if (!isInstagramInstalled)
                return;

            // setPackage has already narrowed the chooser to that single package.
            Intent chooserIntent = Intent.createChooser(share, "");
            UnityPlayer.currentActivity.startActivity(chooserIntent);
        }
    }
}
