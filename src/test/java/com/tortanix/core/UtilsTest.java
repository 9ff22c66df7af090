/*
 * Covers Utils's smaller helpers against the running MainActivity. These are device and locale
 * queries, screen measures under a fixed display configuration, the window flags set at start,
 * mail and store intents, and copying an asset out of the APK. Each test checks return values or
 * started intents directly.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileInputStream;
import java.util.Locale;

public class UtilsTest extends PluginTestBase {
    @Test
    public void deviceInfo() {
        // The default locale supplies both the language code and the country code.
        Locale.setDefault(Locale.GERMANY);
        assertEquals("de", Utils.getLanguage());
        assertEquals("DE", Utils.getCountryCode());
        assertEquals(Build.MODEL, Utils.getDeviceName());
        assertEquals("15", Utils.getOSVersion());
        // Robolectric's clock does not move on its own, so exact equality with the uptime holds.
        assertEquals(SystemClock.elapsedRealtime(), Utils.getSystemUpTime());

        // The id comes from the secure settings of the current activity's content resolver.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        assertEquals("a1b2c3", Utils.getUDID("none"));
        // With no current activity there is no context to ask, so the fallback argument is
        // returned.
        UnityPlayer.currentActivity = null;
        assertEquals("none", Utils.getUDID("none"));
    }

    /**
     * The qualifiers give a 360 by 640 dp screen at xhdpi, which is density 2.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void screen() {
        // 50 dp at density 2 gives 100 px.
        assertEquals(100, Utils.ConvertAdSize(50));
        assertFalse(Utils.hasNavBar());
        // A real height of 1400 px exceeds the 1280 px of 640 dp at density 2, and that difference
        // is what makes a navigation bar show.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRealHeight(1400);
        assertTrue(Utils.hasNavBar());
    }

    @Test
    public void startSetsTheWindowFlags() {
        // The fullscreen flag of the theme is replaced; the window adds hardware acceleration later.
        assertEquals(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                activity.getWindow().getAttributes().flags & ~WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The decor view gets stable layout, a hidden navigation bar, low profile and a light
        // status bar.
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR,
                activity.getWindow().getDecorView().getSystemUiVisibility());
    }

    @Test
    public void sendEmailOpensMailto() {
        Utils.sendEmail("Hello", "Nice game", "support@example.org");
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The address becomes a mailto URI, and subject and body travel as extras.
        assertEquals("mailto:support@example.org", mail.getDataString());
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Nice game", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void rateAppOpensTheStoreOrElseTheWebPage() {
        Utils.rateApp("com.spacegame.crossword.de");
        // Robolectric does not check activities yet, so the store URI starts as is.
        assertEquals("market://details?id=com.spacegame.crossword.de", shadowOf(activity).getNextStartedActivity().getDataString());

        String web = "https://play.google.com/store/apps/details?id=com.spacegame.crossword.de";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.browser";
        browser.activityInfo.name = "com.browser.Main";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        // From here on, starting an intent with no resolving activity throws. The store URI now
        // fails, and only the web page resolves, so Utils falls back to it.
        shadowOf(activity.getApplication()).checkActivities(true);
        Utils.rateApp("com.spacegame.crossword.de");
        assertEquals(web, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void copyStreamingFileCopiesAnAsset() throws Exception {
        File copy = new File(activity.getFilesDir(), "font.png");
        // A jar URL into the APK's assets is copied out, and the copy begins with the PNG
        // signature.
        assertTrue(Utils.copyStreamingFile("jar:file:///base.apk!/assets/images/clock_font.png", copy.getPath()));
        byte[] head = new byte[4];
        FileInputStream in = new FileInputStream(copy);
        in.read(head);
        in.close();
        assertEquals("\u0089PNG", new String(head, "ISO-8859-1"));

        // A path that cannot be read as an asset returns false and creates no file.
        assertFalse(Utils.copyStreamingFile("/data/font.png", copy.getPath() + "2"));
        assertFalse(new File(copy.getPath() + "2").exists());
    }
}
