// Stand-in for the device's H.264 encoder, which is hardware and is not rebuilt here: a Robolectric
// shadow of MediaCodec, registered for every run through robolectric.properties. Robolectric's own
// MediaCodec gives no input surface and never ends the stream; this one gives createInputSurface a
// surface that can be drawn on, turns each frame posted to it into one sample (the frame shrunk to
// 16x16 grey levels, within the codec's buffer size) and ends the stream on signalEndOfInputStream.
package encoder;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

@Implements(MediaCodec.class)
public class ShadowH264Encoder extends ShadowMediaCodec {
    private static final int SAMPLE_SIDE = 16;

    @RealObject
    private MediaCodec codec;

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = codec.getInputFormat();
        final Bitmap frame = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect dirty) {
                return new Canvas(frame);
            }

            @Override
            public Canvas lockHardwareCanvas() {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                queue(encode(frame), 0);
            }
        };
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private static byte[] encode(Bitmap frame) {
        Bitmap small = Bitmap.createScaledBitmap(frame, SAMPLE_SIDE, SAMPLE_SIDE, true);
        byte[] sample = new byte[SAMPLE_SIDE * SAMPLE_SIDE];
        for (int i = 0; i < sample.length; i++) {
            int c = small.getPixel(i % SAMPLE_SIDE, i / SAMPLE_SIDE);
            sample[i] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
        }
        return sample;
    }

    private void queue(byte[] sample, int flags) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(sample);
        codec.queueInputBuffer(index, 0, sample.length, System.nanoTime() / 1000, flags);
    }
}
