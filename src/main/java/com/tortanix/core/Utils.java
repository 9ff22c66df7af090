/*
 * Static bridge that Unity game code calls to reach Android features: device and locale info, mail
 * and store intents, batched notification scheduling, share and gallery calls, asset copying,
 * fullscreen UI flags and a consent dialog. Results go back to the game through
 * sendMessageToUnity, which targets the GameRuntime object. Many methods read
 * UnityPlayer.currentActivity, so they need a running Unity activity. Notifications go through a
 * shared static list and must be queued by calling beginScheduleNotification, then addNotification
 * or addRepeatNotification, then endScheduleNotification.
 */
package com.tortanix.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.spacegame.crossword.de.R;
import com.unity3d.player.UnityPlayer;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class Utils {
	static final String TAG = "Utils";

	/**
	 * Name of the Unity object that receives native callbacks, such as the consent dialog's button
	 * events.
	 */
	static public final String NATIVE_CALL_HANDLER = "GameRuntime";
	static public String getLanguage() { // zh / en	
		
		return Locale.getDefault().getLanguage();
	}

	/**
	 * Reads the device's ANDROID_ID through the current Unity activity's content resolver; until
	 * an activity is set, the caller's default is returned.
	 */
	static public String getUDID(String defaultValue) {
		if (UnityPlayer.currentActivity != null) {
			return Settings.Secure.getString(UnityPlayer.currentActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
		} else {
			return defaultValue;
		}
	}

	static public String getCountryCode() { // US/CH/JP
		return Locale.getDefault().getCountry();
	}

	static public String getDeviceName() {
		return Build.MODEL;
	}

	static public String getOSVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * The argument is in dp. The result is truncated toward zero, e.g.
	 * 50 at density 2.0 gives 100.
	 */
	static public int ConvertAdSize(int dp) {
		Resources resources = UnityPlayer.currentActivity.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
	}
	
	/**
	 * Opens a mailto view intent with subject and body extras; any failure, such as no app
	 * handling mailto, is printed and swallowed, so the caller gets no signal.
	 */
	static public void sendEmail(String subject, String text, String address) {
		try {
			Uri uri = Uri.parse("mailto:"+address);
			Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
			mIntent.putExtra(Intent.EXTRA_SUBJECT, subject);//邮件主题
			mIntent.putExtra(Intent.EXTRA_TEXT, text);//邮件内容
			UnityPlayer.currentActivity.startActivity(mIntent);

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Tries the store app's market URI first; only an ActivityNotFoundException switches to the
	 * web store page built from the same package name.
	 */
	static public void rateApp(String appPackage) {
		String market = "market://details?id=";
		String weburl = "https://play.google.com/store/apps/details?id=";

		try
		{
			market += appPackage;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(market));
			UnityPlayer.currentActivity.startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			// No store app available: fall back to the web page
			weburl += appPackage;
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(weburl));
			UnityPlayer.currentActivity.startActivity(intent);
		}
	}

	public static void runOnUiThread(Runnable act)
	{
		UnityPlayer.currentActivity.runOnUiThread(act);
	}

    /**
     * Delivers params as a single string to the named method on the named Unity object.
     */
    static public void sendMessageToUnity(String object, String method, String params) {
        UnityPlayer.UnitySendMessage(object, method, params);
    }

	/**
	 * Pending notifications collected between beginScheduleNotification and
	 * endScheduleNotification; shared static state for the whole process.
	 */
	static List<NotifyRec> notifyList = new ArrayList<NotifyRec>();
	static public final void beginScheduleNotification() {
		notifyList.clear();
	}

	/**
	 * One-shot variant that forwards an interval of 0.
	 */
	static public final void addNotification(final int id, final int atSeconds, String title, String text) {
		addRepeatNotification(id, atSeconds, title, text, 0);
	}

	static public final void addRepeatNotification(final int id, final int atSeconds, String title, String text, int intervalSeconds) {
		Log.e(TAG,"addRepeatNotification");
		NotifyRec r = new NotifyRec();
		r.id = id;
		r.seconds = atSeconds;
		r.title = title;
		r.text = text;
		r.intervalSeconds = intervalSeconds;
		notifyList.add(r);
	}

	/**
	 * Cancels existing alarms first, then schedules each pending record at now plus its offset,
	 * with the interval converted to milliseconds; e.g. seconds 3600 and intervalSeconds 86400
	 * fire an hour from now with an interval of 86400000. The list is cleared afterwards even if
	 * scheduling throws.
	 */
	static public final void endScheduleNotification() {
		try 
		{		
			AlarmHelper alarm = new AlarmHelper(UnityPlayer.currentActivity);
			alarm.unScheduleNotification();	
			for(NotifyRec r : notifyList) {
				// A fresh Calendar per record, so each offset counts from the current time and
				// does not accumulate across records.
				Calendar calendar = Calendar.getInstance();
				calendar.add(Calendar.SECOND, r.seconds);
				Log.e(TAG,"alarm.scheduleNotification" + r.id + "," + r.title + ","+r.intervalSeconds);
				alarm.scheduleNotification(r.id, r.title, r.text, calendar, r.intervalSeconds * 1000);
			}
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		notifyList.clear();
	}
	
	/**
	 * Cancels through AlarmHelper without touching the pending list.
	 */
	static public final void unScheduleNotification() 
	{
		try 
		{		
			AlarmHelper alarm = new AlarmHelper(UnityPlayer.currentActivity);
			alarm.unScheduleNotification();		
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}
	
	static public final void share(String description, String title, String info) {
		NativeShare.share(description, title, info);
	}

	static public final void shareImage(String description, String title, String info, String path) {
		NativeShare.shareImage(description, title, info, path);
	}


	static public final void shareVideo(String description, String title, String info, String path) {
		NativeShare.shareVideo(description, title, info, path);
	}

	
	/**
	 * saveImage and saveVideo share NativeGallery.saveMedia; the boolean is true for images and
	 * false for videos.
	 */
	static public final void saveImage(
									   String title,
									   String imagePath) {
		NativeGallery.saveMedia(title, imagePath, true);
	}
	
	static public final void saveVideo(
									   String title,
									   String videoPath) {
		NativeGallery.saveMedia(title, videoPath, false);
	}

	static public void readGalleryImage(String title) {
		NativeGallery.readGalleryImage(title);
	}

	static public boolean instagramInstalled() {
		return NativeShare.instagramInstalled();
	}

	static public void shareImageToInstagram(String imagePath) {
		NativeShare.shareToInstagram(imagePath, false);
	}

	static public void shareVideoToInstagram(String videoPath) {
		NativeShare.shareToInstagram(videoPath, true);
	}

	/**
	 * Milliseconds since boot, counting deep sleep and unaffected by wall-clock changes.
	 */
	static public long getSystemUpTime() {
		return SystemClock.elapsedRealtime();
	}
	
	static public void makeVideo(final String imagePath, final String prefix, final int indexStart, final int indexEnd, final String outputPath) {
		MediaCodecVideoMaker.makeVideo(imagePath, prefix, indexStart, indexEnd, outputPath);
	}
	
	/**
	 * 复制Assets中的流文件
	 * 
	 * @param strFilePath 源文件地址
	 * @param dstPath 目标文件地址
	 * @return 是否复制成功
	 */
	public static boolean copyStreamingFile(String strFilePath, String dstPath) {
		boolean copied = false;
		try{
			// The path must contain "assets/", and the text after its first occurrence is the
			// asset name. For example, "x/assets/data/a.bin" opens "data/a.bin". A path ending in
			// "assets/" gives an empty name, which open fails on, and the caught exception yields false.
			if (strFilePath.contains("assets/")) {
				String filename = strFilePath.split("assets/", 2)[1];
				InputStream is = UnityPlayer.currentActivity.getAssets().open(filename);
				OutputStream os = null;
				try {
					os = new FileOutputStream(dstPath);
					byte[] buffer = new byte[1024];
			        int len = 0;
					
			        // read returns -1 at end of stream, which stops the loop; copied becomes true
			        // only after the loop and both closes finish.
			        while((len = is.read(buffer)) > 0) {
			            os.write(buffer, 0, len);
			        }
				} finally {
			        // Closing in finally releases both streams even when a write fails; that
			        // exception then reaches the outer catch and yields false.
			        is.close();
			        if (os != null) os.close();
				}
				copied = true;
		    }
		    else {
				copied = false;
			}
		}catch (Exception e) {
			copied = false;
		}
		return copied;
	}
	
	/**
	 * Forwards the same result to NativeShare and then to NativeGallery.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		NativeShare.onActivityResult(requestCode, resultCode, data);
		NativeGallery.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Applies layout-stable, hide-navigation, low-profile and light-status-bar flags to the decor
	 * view.
	 */
	static public void onCreate(Activity activity) {
		Window window = activity.getWindow();
		int uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
			| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
			| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
			| View.SYSTEM_UI_FLAG_LOW_PROFILE
			| View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
		// A mask of -1 replaces every window flag, so FLAG_FORCE_NOT_FULLSCREEN is left as the
		// only one set.
		window.setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, -1);
		window.getDecorView().setSystemUiVisibility(uiFlags);
	}
	
	/**
	 * Cached across calls and built only once, so the texts and link from the first call stay in
	 * use for later calls.
	 */
	private static MaterialDialog gdprDialog;
	static public void showSystemGDPR(String title, String message, final String linkTitle, final String linkUrl, final String agreeTitle, final String cancelTitle) {
		// cancelTitle may be null; if any other text is null, the method returns silently.
		if (title == null || message == null || linkTitle == null || linkUrl == null || agreeTitle == null)
     		return;
		
		// Nothing happens while the cached dialog is already on screen.
		if (gdprDialog == null || !gdprDialog.isShowing()) {
			if (gdprDialog == null) {
	        	// With autoDismiss and cancelable both false, the dialog stays up until the agree
	        	// or cancel handler dismisses it; the link button opens the browser and leaves the
	        	// dialog showing.
	        	MaterialDialog.Builder builder = new MaterialDialog.Builder(UnityPlayer.currentActivity)
	                .backgroundColorRes(R.color.white)
	                .autoDismiss(false)
	                .titleGravity(GravityEnum.CENTER)
	                .title(title)
	                .titleColorRes(R.color.common_gray_83)
	                .content(message)
	                .contentColorRes(R.color.common_gray_83)
	                .neutralText(agreeTitle)
	                .neutralColorRes(R.color.common_green)
	                .onNeutral(new MaterialDialog.SingleButtonCallback() {
	                    @Override
	                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
	                    	sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPRAgree", "");
	                        gdprDialog.dismiss();
	                    }
	                })
	                .positiveColorRes(R.color.common_gray_83)
	                .positiveText(linkTitle)
	                .onPositive(new MaterialDialog.SingleButtonCallback() {
	                    @Override
	                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
	                    	sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPROpenUrl", "");
	                    	Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
                            UnityPlayer.currentActivity.startActivity(browserIntent);
	                }
	        	   })
	        	   .cancelable(false);
	        	
	        	// The cancel button is added only for non-blank text; e.g. "  " trims to empty and
	        	// gives no cancel button.
	        	if (cancelTitle != null && !"".equals(cancelTitle.trim())) {
	        		builder.negativeText(cancelTitle)
	                	    .negativeColorRes(R.color.common_gray_83)
	                	    .onNegative(new MaterialDialog.SingleButtonCallback() {
	                    		@Override
	                    		public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        			sendMessageToUnity(NATIVE_CALL_HANDLER, "TortaNix_GDPRCancel", "");
                        			gdprDialog.dismiss();
	                    		}
	                	   });
	        	}
	        	
	        	gdprDialog = builder.build();
			}
			gdprDialog.show();
		}
	}
	
	/**
	 * Compares the full physical display size with the size usable by the app; e.g. real height
	 * 1920 against usable 1794 returns true. A difference in either dimension counts, which covers
	 * a bar placed at the side in landscape.
	 */
	static public boolean hasNavBar() {
		Display d = UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay();

		DisplayMetrics realDisplayMetrics = new DisplayMetrics();
		d.getRealMetrics(realDisplayMetrics);

		int realHeight = realDisplayMetrics.heightPixels;
		int realWidth = realDisplayMetrics.widthPixels;

		DisplayMetrics displayMetrics = new DisplayMetrics();
		d.getMetrics(displayMetrics);

		int displayHeight = displayMetrics.heightPixels;
		int displayWidth = displayMetrics.widthPixels;

		return (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
 	}

	/**
	 * Ends the process immediately with status 0.
	 */
	static public void exit() {
		System.exit(0);
	}

	/**
	 * One pending notification: seconds is the delay from when endScheduleNotification runs,
	 * intervalSeconds the repeat period, and 0 for entries added via addNotification.
	 */
	static class NotifyRec {
		public int id;
		public int intervalSeconds;
		public int seconds;
		public String text;
		public String title;
	}
}
