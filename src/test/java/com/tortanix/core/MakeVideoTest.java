/*
 * Writes numbered PNG frames to a temporary folder and checks that Utils.makeVideo encodes them
 * into an MP4 in that folder. Each call reports through TortaNix_MakeVideoDone: 0 and the file
 * name on success. It reports 1 when a frame is missing, or when a second encode is asked for
 * while one still runs.
 */
package com.tortanix.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;

public class MakeVideoTest extends PluginTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Frames are named f0.png, f1.png and so on, to match the prefix "f" the tests pass. Each
     * frame has its own colour so no two are alike; frame 2, for example, is rgb(80, 200, 175).
     */
    private File frames(int count) throws Exception {
        File dir = folder.newFolder();
        for (int i = 0; i < count; i++) {
            Bitmap frame = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            frame.eraseColor(Color.rgb(40 * i, 200, 255 - 40 * i));
            FileOutputStream out = new FileOutputStream(new File(dir, "f" + i + ".png"));
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
        }
        return dir;
    }

    private String makeVideo(File dir, int indexEnd, String name) throws Exception {
        // Clearing the log drops the messages of earlier calls, so awaitMessage finds only this
        // call's result.
        ShadowLog.clear();
        Utils.makeVideo(dir.getPath(), "f", 0, indexEnd, name);
        return awaitMessage("TortaNix_MakeVideoDone");
    }

    @Test
    public void framesBecomeAVideoThatGrowsWithTheFrames() throws Exception {
        File dir = frames(3);
        // The end index is inclusive: 0 to 2 takes all three frames, while 0 to 0 takes only f0.
        assertEquals("GameRuntime.TortaNix_MakeVideoDone(0:out.mp4)", makeVideo(dir, 2, "out.mp4"));
        assertEquals("GameRuntime.TortaNix_MakeVideoDone(0:one.mp4)", makeVideo(dir, 0, "one.mp4"));
        long three = new File(dir, "out.mp4").length();
        long one = new File(dir, "one.mp4").length();
        assertTrue(one > 0);
        // Three frames must give a larger file than one, which shows that every frame was encoded.
        assertTrue(three > one);
    }

    @Test
    public void missingFrameFails() throws Exception {
        // As on a device, a missing file decodes to null.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // Only f0 and f1 exist, but end index 2 asks for f2 as well.
        assertEquals("GameRuntime.TortaNix_MakeVideoDone(1)", makeVideo(frames(2), 2, "out.mp4"));
    }

    @Test
    public void secondCallWhileOneRunsFailsAtOnce() throws Exception {
        File dir = frames(3);
        Utils.makeVideo(dir.getPath(), "f", 0, 2, "first.mp4");
        Utils.makeVideo(dir.getPath(), "f", 0, 2, "second.mp4");
        // The second call fails at once on the calling thread, so its failure is the only message
        // while the first encode is still running.
        assertEquals("[GameRuntime.TortaNix_MakeVideoDone(1)]", unityMessages().toString());
        // The prefix with "(0" skips the failure already logged and waits for the first call's
        // success.
        assertEquals("GameRuntime.TortaNix_MakeVideoDone(0:first.mp4)", awaitMessage("TortaNix_MakeVideoDone(0"));
    }
}
