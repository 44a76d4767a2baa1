/*
 * Records camera frames through a video encoder on the render thread. start creates the MP4 muxer
 * and the encoder, links the encoder back to this recorder by weak reference, and installs the
 * recorder as NatCam's frame hook. Each preview update then calls onFrame with the OES texture and
 * timestamp. stop removes the hook before releasing the encoder, which finishes the muxer.
 */
package com.pelmeria.natcamprofessional;

import android.media.MediaMuxer;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderDispatch;
import com.pelmeria.natcam.NatCamUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Records NatCam's camera frames to an MP4 file. Unity holds one and calls start and stop; both
 * run on the render thread, where the camera texture's EGL context is current.
 */
public final class NatCamRecorder implements NatCam.FrameHook {

    public static class RecorderConfig {
        public final int width, height, framerate, bitRate;

        public RecorderConfig (int width, int height, int framerate, int bitRate) {
            this.width = width;
            this.height = height;
            this.framerate = framerate;
            this.bitRate = bitRate;
        }
    }

    /**
     * Package-private so the encoder can add its track to it, write to it and stop it.
     */
    MediaMuxer muxer;
    private NatCamVideoEncoder encoder;
    private volatile boolean seenFrame;

    public void start (final String path, final int width, final int height, final int framerate, final int bitRate) {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                try {
                    muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException ex) {
                    NatCamUtilities.LogError("Failed to create recording at " + path + " with error: " + ex.getLocalizedMessage());
                    // On failure nothing else is set up and no hook is installed, so no frames are
                    // recorded.
                    return;
                }
                // Reset on every start, so seenFrame reports frames of the current recording only.
                seenFrame = false;
                encoder = new NatCamVideoEncoder();
                encoder.recorder = new WeakReference<>(NatCamRecorder.this);
                encoder.initialize(new RecorderConfig(width, height, framerate, bitRate));
                // Installed last, so onFrame never reaches an encoder that is not yet initialized.
                NatCam.frameHook = NatCamRecorder.this;
            }
        });
    }

    public void stop () {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                // A stop without a successful start does nothing.
                if (encoder == null) return;
                // Cleared before release, and both run on the render thread that delivers frames,
                // so no frame reaches a released encoder.
                NatCam.frameHook = null;
                encoder.release();
                encoder = null;
            }
        });
    }

    public boolean seenFrame () { return seenFrame; }

    @Override
    public void onFrame (int cameraTexture, long timestamp) {
        // Set on the render thread; volatile so a caller on another thread polling seenFrame sees
        // it.
        seenFrame = true;
        encoder.setCameraTexture(cameraTexture);
        encoder.frameAvailable(timestamp);
    }
}
