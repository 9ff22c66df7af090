/*
 * Checks Utils's share and save calls against the intents they start and the messages they send to
 * the game. Sharing an image copies it into a share folder under the app's external files and
 * exposes it through a FileProvider content URI. The share goes out inside a chooser started for a
 * result, whose outcome MainActivity passes back to Utils. Text shares carry a subject and a
 * joined text. Saving moves media into the public folders, but only once write permission is
 * granted. The targeted image share starts only when the target package is installed and resolves
 * image sends.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;

public class ShareAndSaveTest extends PluginTestBase {
    @Before
    public void forgetFileProviderRoots() throws Exception {
        // FileProvider keeps the roots it read for the life of the process; each test has new app folders.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Writes a small file with the given name into the cache folder, as the source for the share
     * and save calls.
     */
    private File file(String name) throws Exception {
        File file = new File(activity.getCacheDir(), name);
        FileOutputStream out = new FileOutputStream(file);
        out.write("media".getBytes("UTF-8"));
        out.close();
        return file;
    }

    /**
     * Every share is wrapped in a chooser, and the share intent itself rides in the chooser's
     * EXTRA_INTENT.
     */
    private static Intent shared(ShadowActivity.IntentForResult chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        return chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void shareImageGivesAContentUriOfTheCopyAndReportsTheResult() throws Exception {
        Utils.shareImage("Title", "Look", "https://example.org", file("pic.png").getPath());

        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent share = shared(chooser);
        assertEquals("image/*", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI path is the "share" root plus the file name, matching the copy checked on the
        // next line.
        assertEquals("content://com.spacegame.crossword.de.fileprovider/share/pic.png", uri.toString());
        assertTrue(new File(activity.getExternalFilesDir(null), "share/pic.png").isFile());
        // Without the read grant the chosen app could not open the content URI.
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // The chosen target comes back as the result's component. Success sends 0 followed by its
        // package name, and a cancelled result sends 1 followed by "canceled".
        Intent picked = new Intent().setComponent(new ComponentName("com.chat", "com.chat.Share"));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, picked);
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertEquals("[GameRuntime.TortaNix_NativeShareDone(0com.chat), GameRuntime.TortaNix_NativeShareDone(1canceled)]",
                unityMessages().toString());
    }

    @Test
    public void shareTextIsPlainTextWithMessageAndUrl() {
        Utils.share("Title", "Look", "https://example.org");
        Intent share = shared(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals("text/plain", share.getType());
        assertEquals("Title", share.getStringExtra(Intent.EXTRA_SUBJECT));
        // Message and URL are joined with a newline into one EXTRA_TEXT.
        assertEquals("Look\nhttps://example.org", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveMovesIntoThePublicFoldersAndReports() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File image = file("pic.png");
        Utils.saveImage("Album", image.getPath());
        // Images land in DCIM under the album name, and the source is moved, not copied.
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Album/pic.png").isFile());
        assertFalse(image.exists());

        // The source is now gone, so this second save reports 1. Videos go to the Movies folder
        // without an album subfolder.
        Utils.saveImage("Album", image.getPath());
        Utils.saveVideo("Album", file("clip.mp4").getPath());
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "clip.mp4").isFile());
        assertEquals("[GameRuntime.TortaNix_SaveImageDone(0), GameRuntime.TortaNix_SaveImageDone(1), GameRuntime.TortaNix_SaveVideoDone(0)]",
                unityMessages().toString());
    }

    @Test
    public void saveWithoutPermissionAsksForIt() throws Exception {
        File image = file("pic.png");
        Utils.saveImage("Album", image.getPath());
        // Without permission the call only requests it: the file stays where it is and the game
        // hears nothing yet.
        assertTrue(image.exists());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(unityMessages().isEmpty());
    }

    @Test
    public void instagramShareNeedsInstagram() throws Exception {
        File image = file("pic.png");
        // With the package absent, the check is false and the share starts nothing.
        assertFalse(Utils.instagramInstalled());
        Utils.shareImageToInstagram(image.getPath());
        assertNull(shadowOf(activity).getNextStartedActivity());

        PackageInfo instagram = new PackageInfo();
        instagram.packageName = "com.instagram.android";
        shadowOf(activity.getPackageManager()).installPackage(instagram);
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.instagram.android";
        info.activityInfo.name = "com.instagram.share.Share";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/*"), info);

        assertTrue(Utils.instagramInstalled());
        Utils.shareImageToInstagram(image.getPath());
        // The started intent wraps the share, which is bound to that package and uses the same
        // content URI as the general image share.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        assertEquals("content://com.spacegame.crossword.de.fileprovider/share/pic.png",
                share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }
}
