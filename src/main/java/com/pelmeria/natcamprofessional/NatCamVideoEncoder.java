/*
 * Records camera frames into an H.264 ("video/avc") MediaCodec by drawing them with OpenGL ES onto
 * the codec's input surface, all on one worker thread that runs its own Looper. initialize starts
 * that thread, waits on readyFence until run has published the EncoderHandler, then posts a start
 * message. frameAvailable, setCameraTexture and release only post messages, which EncoderHandler
 * dispatches to the private handle methods on the worker thread, so codec and EGL calls after
 * construction happen there. Start builds the codec, an EGL context shared with the constructing
 * thread's context, and a window surface over the codec input; each frame drains, draws, stamps
 * and swaps; stop drains to the end and tears everything down.
 */
package com.pelmeria.natcamprofessional;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamRenderer;
import com.pelmeria.natcam.NatCamUtilities;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Encodes camera frames to video on a dedicated worker thread
 */
public class NatCamVideoEncoder extends NatCamEncoder {

    /* -- Constants -- */
    
    private static final String MIME_TYPE = "video/avc";
	/**
	 * Passed as KEY_I_FRAME_INTERVAL, which MediaFormat reads in seconds, so a key frame is
	 * requested about once per second.
	 */
	private static final int IFRAME_INTERVAL = 1;
    /**
     * Message "what" codes; EncoderHandler.handleMessage maps each to one handle method on the
     * worker thread.
     */
    private static final int MSG_START_RECORDING = 0;
    private static final int MSG_STOP_RECORDING = 1;
    private static final int MSG_FRAME_AVAILABLE = 2;
    private static final int MSG_SET_TEXTURE_ID = 3;
    /* -- Private variables -- */
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;

    /**
     * Captured in the constructor, so whichever context is current on the constructing thread
     * becomes the share context; shared contexts see the same texture names, which is what lets
     * the camera texture be drawn here.
     */
    private EGLContext sharedContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;

    /**
     * Written by the worker thread in run and read by caller threads in initialize, release and
     * the frame methods.
     */
    private volatile EncoderHandler handler;
    /**
     * ready is true only while the looper runs and handler is set; running blocks a second
     * initialize until run has finished; both are guarded by readyFence.
     */
    private boolean ready;
    private boolean running;
    private Surface inputSurface;
    private VideoRenderer renderer;

    /**
     * Written by handleSetTexture and read by handleFrameAvailable, both on the worker thread, so
     * it needs no lock.
     */
    private int cameraTexture;

    public NatCamVideoEncoder () {
        sharedContext = EGL14.eglGetCurrentContext();
    }

    @Override
    public void initialize (NatCamRecorder.RecorderConfig config) {
        // Check running
        synchronized (readyFence) {
            // A second session while the thread is alive is refused with a log; no message is
            // sent.
            if (running) { // Ignore new recording sessions if we are running
                NatCamUtilities.LogError("Video encoder is already recording");
                return;
            }
            // Launch worker thread
            running = true;
            new Thread(this, "NatCam Video Encoder").start();
            // Loops to survive spurious wakeups and swallowed interrupts; it exits only after run
            // sets ready, so handler is non-null at the send below.
            while (!ready) {
                try { readyFence.wait(); }
                catch (InterruptedException ex) { }
            }
        }
        // Send start message
        handler.sendMessage(handler.obtainMessage(MSG_START_RECORDING, config));
    }

    @Override
    public void release () {
        // Queued behind any pending frame messages, so those are handled before the final drain
        // and the looper quit.
        handler.sendMessage(handler.obtainMessage(MSG_STOP_RECORDING));
    }

    @Override
    public void frameAvailable (long timestamp) {
    	synchronized (readyFence) {
    		// Frames arriving before the worker thread is ready, or after it has ended, are
    		// dropped, since handler is null then.
    		if (!ready) return;
    		// A long does not fit one message argument, so it is split: high 32 bits in arg1, low
    		// 32 in arg2. For example 0x100000005 gives arg1 1 and arg2 5, rebuilt in
    		// handleMessage.
    		handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int)(timestamp >> 32), (int)timestamp));
    	}
    }

    public void setCameraTexture (int texture) {
        synchronized (readyFence) {
            if (!ready) return;
            // The texture name travels in arg1; arg2 and obj are unused.
            handler.sendMessage(handler.obtainMessage(MSG_SET_TEXTURE_ID, texture, 0, null));
        }
    }

    private void handleStartRecording (NatCamRecorder.RecorderConfig config) {
        // Runs first because createSurface needs the inputSurface that the codec creates.
        initializeEncoder(config.width, config.height, config.framerate, config.bitRate);
        // Without a codec there is no input surface to draw into
        if (encoder != null && initializeEGL()) {
            createSurface();
            // Binds context and surface to this thread before VideoRenderer is built, since its
            // constructor issues GL calls.
            makeCurrent();
            renderer = new VideoRenderer(config.width, config.height);
            byte orientation = NatCam.getOrientation();
            // The orientation byte is unpacked into its low three bits and the bits above them;
            // for example 10 (binary 1010) yields 2 and 1.
            renderer.setOrientation(orientation & 7, orientation >> 3);
            // Left false when the codec or EGL setup fails, which turns later frame and stop
            // messages into no-ops.
            isInitialized = true;
        }
    }

    private void handleFrameAvailable (long timestampNanos) {
        // Drain encoder and update frame if we have an available frame
        if (isInitialized && recorder.get().seenFrame()) {
            // Pulls pending codec output before the next frame is drawn; false here, true only in
            // handleStopRecording.
            drainEncoder(false);
            renderer.setCameraTexture(cameraTexture);
            renderer.update();
            // Set before eglSwapBuffers, because the swap is what hands the frame to the codec's
            // input surface with this timestamp.
            setPresentationTime(timestampNanos);
            swapBuffers();
        }
    }

    private void handleStopRecording () {
        if (isInitialized) {
            drainEncoder(true);
            // Base-class release follows the final drain and precedes releasing the input surface
            // and EGL.
            super.release();
            inputSurface.release();
            // The context is made current again so the renderer's GL deletions target the context
            // that created its objects.
            makeCurrent();
            renderer.release();
            renderer = null;
            releaseEGL();
        }
    }

    private void handleSetTexture (int texture) {
        this.cameraTexture = texture;
    }

    @Override
    public void run () {
        // Initialize the looper, handler and signal to whomever may be interested
        Looper.prepare();
        synchronized (readyFence) {
            handler = new EncoderHandler(this);
            ready = true;
            // Wakes the thread waiting in initialize.
            readyFence.notify();
        }
        // Blocks here handling messages until handleMessage quits the looper on
        // MSG_STOP_RECORDING.
        Looper.loop();
        // Signal the looper and handler are invalid
        synchronized (readyFence) {
            // Resetting these lets a later initialize start a fresh thread and makes frame and
            // texture calls drop until then.
            running = ready = false;
            handler = null;
        }
    }

    private void initializeEncoder (int width, int height, int framerate, int bitrate) {
		bufferInfo = new MediaCodec.BufferInfo();
		MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);

		// Surface color format tells the codec its input comes from a Surface rather than byte
		// buffers.
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
		format.setInteger(MediaFormat.KEY_FRAME_RATE, framerate);
		format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, IFRAME_INTERVAL);
		NatCamUtilities.LogVerbose("Preparing video encoder with format: " + format);
		try {
            encoder = MediaCodec.createEncoderByType(MIME_TYPE);
        } catch (IOException ex) {
            NatCamUtilities.LogError("Failed to create video encoder with error: " + ex.getLocalizedMessage());
            // Returns before configure, so the null check in handleStartRecording skips EGL setup.
            return;
        }
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // MediaCodec requires createInputSurface after configure and before start.
        inputSurface = encoder.createInputSurface();
        encoder.start();
		trackIndex = -1;
	}

    private boolean initializeEGL () {
        // Setup runs only while no display is held; with one already set it returns true
        // unchanged.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == EGL14.EGL_NO_DISPLAY) {
                NatCamUtilities.LogError("Video encoder failed to get valid EGLDisplay");
                return false;
            }
            int[] version = new int[2];
            // The major version is written to version[0] and the minor to version[1].
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                NatCamUtilities.LogError("Video encoder failed to initialize EGL");
                eglDisplay = EGL14.EGL_NO_DISPLAY;
                return false;
            }
            // Get GLES3.0 compatible EGLContext
            EGLConfig config = getConfig(3);
            EGLContext context;
            if (config != null) {
                context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE
                }, 0);
                // Check EGL error flags
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
                    eglConfig = config;
                    eglContext = context;
                }
            }
            // Get GLES2.0 compatible EGLContext if GLES3.0 one is unavailable
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                config = getConfig(2);
                if (config == null) {
                    NatCamUtilities.LogError("Failed to initialize GLES2 EGLContext");
                    return false;
                }
                context = EGL14.eglCreateContext(eglDisplay, config, sharedContext, new int[] {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE
                }, 0);
                eglConfig = config;
                eglContext = context;
            }
            // Log
            int[] glesVersion = new int[1];
            // Queries the version actually granted, since either branch may have produced the
            // context.
            EGL14.eglQueryContext(eglDisplay, eglContext, EGL14.EGL_CONTEXT_CLIENT_VERSION, glesVersion, 0);
            NatCamUtilities.LogVerbose("Created video renderer with GLES" + glesVersion[0] + " context");
        }
        return true;
    }

    private void releaseEGL () {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            // The context is unbound before it and the surface are destroyed, then thread state is
            // released before the display is terminated.
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
            EGL14.eglDestroyContext(eglDisplay, eglContext);
            EGL14.eglReleaseThread();
            EGL14.eglTerminate(eglDisplay);
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY;
        eglContext = EGL14.EGL_NO_CONTEXT;
        eglSurface = EGL14.EGL_NO_SURFACE;
        eglConfig = null;
    }

    private void createSurface () {
        // The surface is created once and reused; releaseEGL resets it so the next session makes a
        // new one.
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            final int[] surfaceAttributes = { EGL14.EGL_NONE };
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, inputSurface, surfaceAttributes, 0);
            if (eglSurface == null) {
                NatCamUtilities.LogError("Video renderer failed to generate EGLSurface");
                return;
            }
        }
    }

    /**
     * Make the rendering context for this thread current.
     */
    private boolean makeCurrent () {
        // Only logs; eglMakeCurrent is still attempted and its result returned.
        if (eglDisplay == EGL14.EGL_NO_DISPLAY)
            NatCamUtilities.LogError("Attempting to make current without valid EGLDisplay");
        return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
    }

    private boolean swapBuffers () {
        // Publishes the drawn frame to inputSurface, which feeds it to the codec.
        return EGL14.eglSwapBuffers(eglDisplay, eglSurface);
    }

    private void setPresentationTime (long nsecs) {
        // Timestamp in nanoseconds, attached to the next frame submitted by eglSwapBuffers.
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs);
    }

    private EGLConfig getConfig (int version) {
        int[] configCount = new int[1];
        // Requests RGBA8888, ES2 renderability plus ES3 when version is 3 or more, and
        // EGL_RECORDABLE_ANDROID so the config can drive a codec surface.
        int[] attributes = new int[] {
                EGL14.EGL_RED_SIZE,      8,
                EGL14.EGL_GREEN_SIZE,    8,
                EGL14.EGL_BLUE_SIZE,     8,
                EGL14.EGL_ALPHA_SIZE,    8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT | (version >= 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : 0),
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig config;
        EGLConfig[] configs = new EGLConfig[1];
        // At most one match is asked for; if the call succeeds with zero matches configs[0] stays
        // null, which initializeEGL treats as no config.
        if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, configs.length, configCount, 0)) {
            NatCamUtilities.LogError("Video recorder failed to find suitable EGLConfig");
            config = null;
        } else
            config = configs[0];
        return config;
    }
    
    /* --- Inner Classes --- */
    /**
     * Handler for the encoder thread.  Used for messages sent from the UI thread (or whatever
     * is driving the encoder) to the encoder thread.
     */
    private static class EncoderHandler extends Handler {
        /**
         * Weak so queued messages do not keep the encoder alive; once it is collected, messages
         * are logged and dropped.
         */
        private WeakReference<NatCamVideoEncoder> weakEncoder;

        public EncoderHandler (NatCamVideoEncoder encoder) {
            weakEncoder = new WeakReference<>(encoder);
        }

        @Override  // runs on encoder thread
        public void handleMessage (Message inputMessage) {
            NatCamVideoEncoder encoder = weakEncoder.get();
            if (encoder == null) {
                NatCamUtilities.LogError("Video recorder handler has null renderer");
                return;
            }
            switch (inputMessage.what) {
                case MSG_START_RECORDING:
                    encoder.handleStartRecording((NatCamRecorder.RecorderConfig) inputMessage.obj);
                break;
                case MSG_STOP_RECORDING:
                    encoder.handleStopRecording();
                    // Ends Looper.loop in run, letting run clear ready, running and handler.
                    Looper.myLooper().quit();
                break;
                case MSG_FRAME_AVAILABLE:
                    // The low half is masked so a negative arg2 does not sign-extend; arg2 of -1
                    // would otherwise set all upper 32 bits.
                    long timestamp = (((long) inputMessage.arg1) << 32) |
                            (((long) inputMessage.arg2) & 0xffffffffL);
                    encoder.handleFrameAvailable(timestamp);
                break;
                case MSG_SET_TEXTURE_ID:
                    encoder.handleSetTexture(inputMessage.arg1);
                break;
                default:
                    break;
            }
        }
    }

    private static class VideoRenderer extends NatCamRenderer {

        public VideoRenderer (int width, int height) {
            // Fixed to the encoder's output size; updateSize below is empty, so it never changes
            // afterwards.
            setSize(width, height);
            setFramebuffer();
        }

        @Override
        public void update () {
            draw();
        }

        @Override
        protected void updateSize () { }

        private void setFramebuffer () {
            final int[] binding = new int[1];
            // Reads the framebuffer bound in the newly current context, the window surface's
            // default, and passes it to setRenderTexture so draw targets the codec's input
            // surface.
            GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, binding, 0);
            setRenderTexture(binding[0]);
        }
    }
}
