package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaMuxer;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * An encoder that runs on its own thread and writes its output into its recorder's muxer.
 */
public abstract class NatCamEncoder implements Runnable {

    private static final int TIMEOUT_USEC = 10000;

    protected final Object readyFence = new Object();
    protected boolean isInitialized;
    protected WeakReference<NatCamRecorder> recorder;
    protected MediaCodec encoder;
    protected MediaCodec.BufferInfo bufferInfo;
    /**
     * The muxer track, or -1 until the encoder's output format has been added.
     */
    protected int trackIndex = -1;

    public abstract void initialize (NatCamRecorder.RecorderConfig config);

    public abstract void frameAvailable (long timestamp);

    /**
     * Stops and releases the codec, then finishes the recorder's file.
     */
    public void release () {
        if (encoder != null) {
            encoder.stop();
            encoder.release();
            encoder = null;
        }
        final NatCamRecorder recorder = this.recorder.get();
        if (recorder == null) return;
        // A muxer that never got a track was never started, and cannot be stopped
        if (trackIndex >= 0) recorder.muxer.stop();
        recorder.muxer.release();
    }

    /**
     * Moves all pending output into the muxer. With endOfStream, input is ended first and this
     * returns only once the codec has signalled the end of its stream.
     */
    protected void drainEncoder (boolean endOfStream) {
        if (endOfStream) encoder.signalEndOfInputStream();
        final MediaMuxer muxer = recorder.get().muxer;
        while (true) {
            final int status = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) break;
            } else if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                trackIndex = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (status >= 0) {
                final ByteBuffer data = encoder.getOutputBuffer(status);
                // Codec config went into the track's format when it was added
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) bufferInfo.size = 0;
                if (bufferInfo.size != 0) {
                    data.position(bufferInfo.offset);
                    data.limit(bufferInfo.offset + bufferInfo.size);
                    muxer.writeSampleData(trackIndex, data, bufferInfo);
                }
                encoder.releaseOutputBuffer(status, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
            }
        }
    }
}
