package com.tortanix.core;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts MainActivity as the engine does, so that it is UnityPlayer.currentActivity, and reads
 * back what the plug-in sent to the game.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginTestBase {
    protected MainActivity activity;

    @Before
    public void startMainActivity() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Each UnitySendMessage so far, as "GameRuntime.Method(message)". */
    protected static List<String> unityMessages() {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            messages.add(item.msg);
        }
        return messages;
    }

    /** Idles the main looper until a message starting with method arrives, for a few seconds at most. */
    protected static String awaitMessage(String method) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String message : unityMessages()) {
                if (message.startsWith("GameRuntime." + method)) {
                    return message;
                }
            }
            Thread.sleep(50);
        }
        return null;
    }
}
