package com.tortanix.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Encodes a numbered run of PNG files into an H.264 MP4 on a background thread and reports the
 * outcome on the UI thread through MakeVideoResponse.
 */
public class MediaCodecVideoMaker extends AsyncTask<Void, Void, Boolean> {
    // Encoder static setting
    private static final String TAG = "VideoMaker";
    private static final boolean VERBOSE = false;           // lots of logging
    private static final String MIME_TYPE = "video/avc";    // H.264 Advanced Video
    private static final int IFRAME_INTERVAL = 5;           // 5 seconds between I-frames
    private static final int FRAME_RATE = 12;               // 12 frames per second
    /**
     * Output frames are 256x256. writeFrame draws each image unscaled at the top-left, so larger
     * images are cropped and smaller ones leave the rest of the frame undrawn.
     */
    private static final int mWidth = 256;
    private static final int mHeight = 256;
    private int mBitRate = 2000000;
    /**
     * This is static, so only one encode can run per process. makeVideo sets it and the response
     * callbacks clear it.
     */
    private static boolean isMakingVideo = false;

    private MediaCodec mEncoder;
    private CanvasSurface mInputSurface;
    private MediaMuxer mMuxer;
    private MediaCodec.BufferInfo mBufferInfo;
    private int mTrackIndex;
    private boolean mMuxerStarted;

    // outside input
    private final String _path;
    private final String _namePrefix;
    private final int _indexStart;
    private final int _indexEnd;
    private final String _videoName;
    private final MakeVideoResponse _response;

    public MediaCodecVideoMaker(String path, String namePrefix, int indexStart, int indexEnd, String videoName, MakeVideoResponse response)
    {
        _path = path;
        _namePrefix = namePrefix;
        _indexStart = indexStart;
        _indexEnd = indexEnd;
        _videoName = videoName;
        _response = response;
    }

    public interface MakeVideoResponse
    {
        void onSuccess();

        void onFailure();
    }

    /**
     * Frames indexStart..indexEnd inclusive are read as path/namePrefix+i+".png". If indexEnd <
     * indexStart, no frame is written and only end of stream is sent. Any exception ends the run
     * with false, and the finally block always releases the codec, surface and muxer.
     */
    @Override
    protected Boolean doInBackground(Void... v)
    {
        try
        {
            prepareEncoder(_path + "/" + _videoName);
            for (int i = _indexStart; i <= _indexEnd; i++) {
                // Draining before each frame keeps output buffers free. Output collected here is
                // stamped with frame i's time slot.
                drainEncoder(false, i);
                mInputSurface.writeFrame(_path + "/" +  _namePrefix + i + ".png");
            }
            // Index indexEnd+1 gives the last drained samples a slot after every written frame.
            drainEncoder(true, _indexEnd+1); // signal end of stream and drain the remaining output

            return true;
        }
        catch (Exception e)
        {
            Log.e(TAG, "encode with error: " + e.getLocalizedMessage());
            return false;
        }
        finally {
            releaseEncoder();
        }
    }

    /**
     * Runs on the UI thread. A null response simply drops the result.
     */
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        if (_response != null)
        {

            if (result)
            {
                _response.onSuccess();
            }
            else
            {
                _response.onFailure();
            }
        }
    }

    /**
     * Wraps the encoder's input surface so frames can be drawn with a Canvas instead of being fed
     * as raw buffers.
     */
    private static class CanvasSurface
    {
        private Surface mSurface;

        public CanvasSurface(Surface surface)
        {
            if(surface == null)
            {
                throw new NullPointerException();
            }
            else
            {
                mSurface = surface;
            }
        }

        public void release()
        {
            mSurface.release();
            mSurface = null;
        }

        /**
         *
         * @param path Path of input image file.
         */
        public void writeFrame(String path)
        {
            Canvas canvas = null;
            // lockHardwareCanvas exists only from API 23. If it throws, the software canvas below
            // is used instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                try
                {
                    canvas = mSurface.lockHardwareCanvas();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if(canvas == null)
            {
                canvas = mSurface.lockCanvas(null);
            }
            Paint sPaint = new Paint();
            // decodeFile returns null for a missing or undecodable file. The exception that
            // follows reaches doInBackground, which reports failure.
            Bitmap src = BitmapFactory.decodeFile(path);
            canvas.drawBitmap(src, 0, 0, sPaint);

            mSurface.unlockCanvasAndPost(canvas);

            src.recycle();
        }
    }

    private void prepareEncoder(String output){
        mBufferInfo = new MediaCodec.BufferInfo();

        MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);

        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);

        try {
            mEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            mEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // createInputSurface must come after configure and before start. COLOR_FormatSurface
            // above is what lets the encoder take its input from this surface.
            mInputSurface = new CanvasSurface(mEncoder.createInputSurface());
            mEncoder.start();
        } catch (IOException e) {
            throw new RuntimeException("MediaCodec creation failed", e);
        }

        try {
            mMuxer = new MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        } catch (IOException ioe) {
            throw new RuntimeException("MediaMuxer creation failed", ioe);
        }

        // -1 marks that there is no track yet. The muxer gets its track and starts only when the
        // encoder reports its output format.
        mTrackIndex = -1;
        mMuxerStarted = false;
    }

    /**
     * The encoder is stopped before its input surface is released. MediaMuxer.stop throws if the
     * muxer never started, e.g. when no output format arrived; that exception is logged and
     * swallowed, and the muxer is released either way.
     */
    private void releaseEncoder() {
        if (mEncoder != null) {
            mEncoder.stop();
            mEncoder.release();
            mEncoder = null;
        }
        if (mInputSurface != null) {
            mInputSurface.release();
            mInputSurface = null;
        }
        if (mMuxer != null) {
            try {
                mMuxer.stop();
            }
            catch (Exception e)
            {
                Log.e(TAG, "stop muxer error: " + e.getLocalizedMessage());
            }
            mMuxer.release();
            mMuxer = null;
        }
    }

    /**
     * Entry point. While a run is in progress, a new call is answered at once with failure and
     * nothing is encoded.
     */
    public static void makeVideo(String path, String namePrefix, int indexStart, int indexEnd, final String videoName)
    {
        if (isMakingVideo)
        {
            OnMakeVideoDone(false, videoName);
        }
        else
        {
            MediaCodecVideoMaker maker = new MediaCodecVideoMaker(path, namePrefix, indexStart, indexEnd, videoName,
                    new MakeVideoResponse() {
                        @Override
                        public void onFailure() {
                            OnMakeVideoDone(false, videoName);
                            isMakingVideo = false;
                        }

                        @Override
                        public void onSuccess() {
                            OnMakeVideoDone(true, videoName);
                            isMakingVideo = false;
                        }
                    });

            maker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            isMakingVideo = true;
        }
    }

    /**
     * Sends "0:" plus the video name on success, e.g. "0:out.mp4", and just "1" on failure.
     */
    private static void OnMakeVideoDone(final boolean result, final String videoName)
    {
        Utils.runOnUiThread(new Runnable()
        {
            public void run()
            {
                Utils.sendMessageToUnity("GameRuntime", "TortaNix_MakeVideoDone", result ? "0:" + videoName : "1");
            }
        });
    }

    /**
     * Extracts all pending data from the encoder.
     * <p>
     * If endOfStream is not set, this returns when there is no more data to drain.  If it
     * is set, we send EOS to the encoder, and then iterate until we see EOS on the output.
     * Calling this with endOfStream set should be done once, right before stopping the muxer.
     */
    private void drainEncoder(boolean endOfStream, int index) {
        // Without endOfStream, this returns as soon as no output is ready. With it, dequeue uses a
        // zero timeout and the loop keeps polling until the EOS buffer appears.
        if (endOfStream) {
            mEncoder.signalEndOfInputStream();
        }

        ByteBuffer[] encoderOutputBuffers = mEncoder.getOutputBuffers();
        // i counts every dequeue attempt in this call, status codes included, and only feeds the
        // timestamp offset below.
        for (int i = 0; true; i++) {
            int encoderStatus = mEncoder.dequeueOutputBuffer(mBufferInfo, 0);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // no output available yet
                if (!endOfStream) {
                    break;      // out of while
                }
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                // not expected for an encoder
                encoderOutputBuffers = mEncoder.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // should happen before receiving buffers, and should only happen once
                if (mMuxerStarted) {
                    throw new RuntimeException("format changed twice");
                }
                MediaFormat newFormat = mEncoder.getOutputFormat();
                Log.e(TAG, "encoder output format changed: " + newFormat);

                // now that we have the Magic Goodies, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                // addTrack must precede start, and the format reported here carries the codec
                // config data the MP4 track needs, so the muxer cannot start any earlier.
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.w(TAG, "unexpected result from encoder.dequeueOutputBuffer: " +
                        encoderStatus);
                // let's ignore it
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus +
                            " was null");
                }

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    // The codec config data was pulled out and fed to the muxer when we got
                    // the INFO_OUTPUT_FORMAT_CHANGED status.  Ignore it.
                    mBufferInfo.size = 0;
                }

                if (mBufferInfo.size != 0) {
                    if (!mMuxerStarted) {
                        throw new RuntimeException("muxer hasn't started");
                    }

                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(mBufferInfo.offset);
                    encodedData.limit(mBufferInfo.offset + mBufferInfo.size);

                    // 83333 us is one frame at FRAME_RATE 12. Index 3 gives 249999 us. A second
                    // sample in the same call at i = 1 gets 250009, so timestamps within one drain
                    // keep rising.
                    mBufferInfo.presentationTimeUs = 83333 * index + i * 10;

                    mMuxer.writeSampleData(mTrackIndex, encodedData, mBufferInfo);
                }

                // Every dequeued buffer must be returned, written or not, or the encoder runs out
                // of output buffers.
                mEncoder.releaseOutputBuffer(encoderStatus, false);

                if ((mBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    if (!endOfStream) {
                        Log.e(TAG, "reached end of stream unexpectedly");
                    }
                    break;      // out of while
                }
            }
        }
    }
}
