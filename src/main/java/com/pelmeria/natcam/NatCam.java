/*
 * Runs the camera preview for Unity, with the camera, renderer and SurfaceTexture held in static
 * fields that only delegates on the render thread create, resize or tear down. play builds the
 * renderer and its SurfaceTexture once, closes a camera of another index, opens the chosen one on
 * that texture, sizes the renderer through configure and starts it. Each camera frame wakes
 * FrameListener, which queues one keyed UpdateDelegate. That delegate latches the frame, draws it
 * into the preview texture and passes it to frameHook. release undoes all three, so the next play
 * starts from nothing.
 */
package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;

/**
 * The camera plug-in's entry point for Unity. The preview runs on Unity's render thread through
 * NatCamRenderDispatch: the camera fills a SurfaceTexture on the renderer's OES texture, and each
 * new frame is drawn into the preview texture that Unity shows.
 */
public final class NatCam {

    /*
    Interface
     */

    /**
     * Receives each camera frame's OES texture and timestamp on the render thread.
     */
    public interface FrameHook {
        public void onFrame(int cameraTexture, long timestamp);
    }

    /**
     * Volatile so a hook set on another thread is seen by the render thread; the frame update
     * copies it into a local before checking it, so clearing it meanwhile cannot cause a call on
     * null.
     */
    public static volatile FrameHook frameHook;

    /**
     * Low three bits are the rotation (0 to 3, odd for portrait), bit 3 marks canting.
     */
    public static void setOrientation(byte orientation) {
        // Stored at once, outside the delegate, so a play that runs later picks it up in its own
        // configure even when no camera is playing yet.
        NatCam.orientation = orientation;
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                // Before play has made a renderer and picked a camera there is nothing to size,
                // and play's configure applies the stored value then.
                if (renderer != null && camera != null) configure();
            }
        });
    }

    public static byte getOrientation() { return orientation; }

    public static void play(final int index) {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                // Created once and kept across camera switches; this must happen on the render
                // thread because the renderer generates GL names in its constructor.
                if (renderer == null) {
                    renderer = new PreviewRenderer();
                    surfaceTexture = new SurfaceTexture(renderer.cameraTexture);
                    surfaceTexture.setOnFrameAvailableListener(FrameListener);
                }
                // A different index closes the old camera first; the same index keeps it open and
                // only reconfigures and plays it again.
                if (camera != null && camera.getIndex() != index) camera.close();
                camera = NatCamDevice.getCamera(index);
                // Opened only when the device has no underlying camera yet, so repeating play on
                // one index does not reopen it.
                if (camera.getCamera() == null) camera.open(surfaceTexture);
                // Sized before play so the renderer already matches this camera's preview size
                // when its frames arrive.
                configure();
                camera.play();
            }
        });
    }

    public static void pause() {
        // Not dispatched: the camera is paused on the calling thread at once.
        if (camera != null) camera.pause();
    }

    public static void release() {
        NatCamRenderDispatch.Dispatch(new NatCamRenderDispatch.RenderDelegate() {
            @Override
            public void Invoke() {
                // The camera is closed before the texture it writes into is released; nulling all
                // three afterwards makes the next play rebuild them.
                if (camera != null) camera.close();
                if (renderer != null) renderer.release();
                if (surfaceTexture != null) surfaceTexture.release();
                camera = null;
                renderer = null;
                surfaceTexture = null;
            }
        });
    }

    /**
     * The GL texture that the preview is drawn into, or 0 before play() has run.
     */
    public static int getPreviewTexture() {
        // One read of the volatile field, so the null check and the texture read use the same
        // renderer even if release clears the field meanwhile.
        final PreviewRenderer renderer = NatCam.renderer;
        return renderer != null ? renderer.previewTexture : 0;
    }

    public static NatCamDevice getCamera() { return camera; }

    public static NatCamRenderer getRenderer() { return renderer; }

    public static boolean isRearFacing(int index) { return NatCamDevice.getCamera(index).isRearFacing(); }

    /*
    Implementation
     */

    private static final int FRAME_KEY = 1;
    /**
     * Volatile because the render thread sets it while other threads read it through pause and
     * getCamera.
     */
    private static volatile NatCamDevice camera;
    private static volatile PreviewRenderer renderer;
    /**
     * Only created, used and released inside render-thread delegates.
     */
    private static SurfaceTexture surfaceTexture;
    private static volatile byte orientation;

    // Sizes the renderer to the preview as displayed: width and height swap in portrait
    private static void configure() {
        // For orientation 1 with a 640 x 480 preview, bit 0 is set, so the renderer becomes 480 x
        // 640; for 9, the rotation is 1 and the canted flag is 1.
        final boolean portrait = (orientation & 1) == 1;
        renderer.setSize(portrait ? camera.getPreviewHeight() : camera.getPreviewWidth(), portrait ? camera.getPreviewWidth() : camera.getPreviewHeight());
        renderer.setOrientation(orientation & 7, orientation >> 3);
    }

    /**
     * Only queues work for the render thread, because latching the frame needs the GL context that
     * owns the OES texture.
     */
    private static final SurfaceTexture.OnFrameAvailableListener FrameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture texture) {
            // Keyed, so frames that arrive before the render thread runs update only once
            NatCamRenderDispatch.Dispatch(UpdateDelegate, FRAME_KEY);
        }
    };

    private static final NatCamRenderDispatch.RenderDelegate UpdateDelegate = new NatCamRenderDispatch.RenderDelegate() {
        @Override
        public void Invoke() {
            // Null when release ran after this update was queued, in which case the frame is
            // dropped.
            final PreviewRenderer renderer = NatCam.renderer;
            if (renderer == null) return;
            // Latches the newest camera frame into the OES texture; it must come before drawing,
            // and the timestamp read below belongs to this frame.
            surfaceTexture.updateTexImage();
            renderer.update();
            final FrameHook hook = frameHook;
            if (hook != null) hook.onFrame(renderer.cameraTexture, surfaceTexture.getTimestamp());
        }
    };

    /**
     * Owns the camera's OES texture, and the preview texture and framebuffer that it draws into.
     */
    private static final class PreviewRenderer extends NatCamRenderer {

        final int cameraTexture;
        /**
         * Zero until a size is set, and given a new name on every resize, so getPreviewTexture
         * changes after each configure.
         */
        int previewTexture;
        private int framebuffer;

        /**
         * Must run with a current GL context, since it generates and binds a texture name.
         */
        PreviewRenderer() {
            final int[] names = new int[1];
            GLES20.glGenTextures(1, names, 0);
            cameraTexture = names[0];
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, cameraTexture);
            setFilters(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
            // Hands the OES name to the base renderer as the source that draw samples.
            setCameraTexture(cameraTexture);
        }

        @Override
        public void update() {
            draw();
        }

        @Override
        protected void updateSize() {
            // Each resize deletes the old texture and framebuffer and allocates a new pair at the
            // new size.
            deleteTargets();
            final int[] names = new int[1];
            GLES20.glGenTextures(1, names, 0);
            previewTexture = names[0];
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, previewTexture);
            // Null data reserves RGBA storage at the current size without uploading pixels.
            GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, getWidth(), getHeight(), 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
            setFilters(GLES20.GL_TEXTURE_2D);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glGenFramebuffers(1, names, 0);
            framebuffer = names[0];
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, previewTexture, 0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            // The base renderer gets the framebuffer, not the texture, as its draw target.
            setRenderTexture(framebuffer);
        }

        @Override
        public void release() {
            // The base class deletes the shader program; this class then deletes the GL names it
            // generated itself.
            super.release();
            deleteTargets();
            GLES20.glDeleteTextures(1, new int[] { cameraTexture }, 0);
        }

        private void deleteTargets() {
            if (framebuffer != 0) GLES20.glDeleteFramebuffers(1, new int[] { framebuffer }, 0);
            if (previewTexture != 0) GLES20.glDeleteTextures(1, new int[] { previewTexture }, 0);
            // Zeroed so a later deleteTargets, from a resize or release, does not delete the same
            // names twice.
            framebuffer = previewTexture = 0;
        }

        /**
         * Linear filtering with edge clamping; external OES textures accept only clamp-to-edge
         * wrapping.
         */
        private static void setFilters(int target) {
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
    }
}
