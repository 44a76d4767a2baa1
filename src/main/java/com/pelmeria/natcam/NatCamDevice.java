/*
 * Wraps each camera reported by the legacy android.hardware.Camera API in one NatCamDevice, built
 * once in a static block that opens each camera against a shared placeholder texture, caches its
 * facing and parameters, picks default sizes and a frame-rate range, and closes it again. Callers
 * fetch a device by index, open it with a preview texture, adjust settings, then play; close
 * releases the hardware. Most setters store the chosen value in a field and push fresh
 * Camera.Parameters through setParams, which reapplies the stored frame-rate range on every push.
 * The camera handle is guarded by cameraFence, and preview frames flow through one reusable buffer
 * that the callback requeues after each frame.
 */
package com.pelmeria.natcam;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NatCamDevice {

    /*
    Interface
     */

    private static NatCamDevice[] devices;
    private static SurfaceTexture zeroTexture;

    static {
        // One slot per camera the platform reports; a camera whose parameters cannot be read keeps
        // its slot but is left with null resolution and framerate.
        devices = new NatCamDevice[Camera.getNumberOfCameras()];
        // Shared placeholder preview target, used by open whenever no texture is given.
        zeroTexture = new SurfaceTexture(0);
        for (int i = 0; i < devices.length; i++) {
            // Each camera is opened only long enough to read its facing and parameters; open logs
            // failures instead of throwing, so a failed open makes getProperties return null here.
            final NatCamDevice device = new NatCamDevice(i).open(zeroTexture);
            devices[i] = device;
            device.loadFacing();
            if (device.getProperties() == null) device.close();
            else {
                // Defaults are the camera's current preview size, the photo size picked by the
                // utility, and the frame-rate range closest to 30 fps.
                device.resolution       = device.properties.getPreviewSize();
                device.photoResolution  = NatCamUtilities.HighestPhotoResolution(device.properties);
                device.framerate        = NatCamUtilities.ClosestFramerate(device.properties, 30f);
                // The properties field stays cached after close, so later getProperties calls
                // reuse this snapshot.
                device.close();
            }
        }
        NatCamUtilities.LogVerbose("Inspected device: Found " + devices.length + " cameras");
    }

    public static NatCamDevice getCamera(int index) {
        // No bounds check: an index outside 0..getCount()-1 throws ArrayIndexOutOfBoundsException.
        return devices[index];
    }

    public static int getCount() {
        return devices.length;
    }

    /*
    Lifecycle
     */

    private NatCamDevice(int index) {
        this.index = index;
    }

    public NatCamDevice open(SurfaceTexture texture) {
        // Any held camera is released first so the same index can be opened again.
        if (camera != null) close();
        try {
            synchronized (cameraFence) {
                // If Camera.open throws, it is caught and logged below and camera stays null; if
                // only setPreviewTexture fails, the camera stays open without a preview target.
                camera = Camera.open(index);
                camera.setPreviewTexture(texture != null ? texture : zeroTexture);
            }
        }
        catch (IOException ex)          { NatCamUtilities.LogError("Failed to set camera " + index + " preview texture with error: " + ex.getLocalizedMessage()); }
        catch (RuntimeException ex)     { NatCamUtilities.LogError("Failed to open camera " + index + " with error: " + ex.getLocalizedMessage()); }
        catch (Exception ex)            { NatCamUtilities.LogError("Failed to open camera " + index + " with unknown error: " + ex.getLocalizedMessage()); }
        // Returns this so calls can be chained, as the static block does.
        return this;
    }

    public void close() {
        synchronized (cameraFence) {
            // A second close, or close after a failed open, returns here without resetting the
            // buffer or the playing flag.
            if (camera == null) return;
            camera.release();
            camera      = null;
        }
        previewBuffer   = null;
        isPlaying       = false;
    }

    public void play() {
        final Camera.Parameters properties = getParams();
        if (properties != null) {
            // Buffer size is width*height*12/8 bytes (12 bits per pixel) plus 4096 spare; for
            // 640x480 that is 460800 + 4096 = 464896. With no consumer callback no buffer is made,
            // so no frames are delivered. If the camera is closed, getParams gives null and play
            // does nothing.
            previewBuffer = previewCallback != null ? new byte[(getPreviewWidth() * getPreviewHeight() * 12 / 8) + 4096] : null;
            properties.setPreviewSize(resolution.width, resolution.height);
            properties.setPictureSize(photoResolution.width, photoResolution.height);
            properties.setPreviewFpsRange(framerate[0], framerate[1]);
            // The stored focus mode is applied only if the camera lists it; otherwise the camera
            // keeps its current mode.
            if (properties.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(focusMode)))
                properties.setFocusMode(NatCamUtilities.FocusMode(focusMode));
            setParams(properties);
            // The buffered callback is set before preview starts, and the buffer is queued after.
            // Frames are only delivered into buffers that have been queued.
            // A null callback first empties the camera's buffer queue, so an earlier buffer is not
            // filled again.
            camera.setPreviewCallbackWithBuffer(null);
            if (previewBuffer != null) camera.setPreviewCallbackWithBuffer(PreviewDataCallback);
            camera.startPreview();
            if (previewBuffer != null) camera.addCallbackBuffer(previewBuffer);
            isPlaying = true;
            NatCamUtilities.LogVerbose("Camera " + index + " started session");
        }
    }

    public void pause() {
        synchronized (cameraFence) {
            if (camera == null || !isPlaying) return;
            // Only the preview stops; the camera stays open, so play can start it again.
            camera.stopPreview();
        }
        isPlaying = false;
        NatCamUtilities.LogVerbose("Camera " + index + " stopped session");
    }

    public void capturePhoto(Camera.PictureCallback callback) {
        try {
            // Any failure, including a closed camera making properties null, is caught and logged
            // rather than thrown.
            final Camera.Parameters properties = getParams();
            properties.setPictureSize(photoResolution.width, photoResolution.height);
            // getSupportedFlashModes returns null on cameras without flash, so it is checked
            // before contains.
            if (properties.getSupportedFlashModes() != null && properties.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(flashMode)))
                    properties.setFlashMode(NatCamUtilities.FlashMode(flashMode));
            setParams(properties);
            // Shutter and raw callbacks are null; only the JPEG callback receives the picture.
            camera.takePicture(null, null, callback);
        } catch (Exception ex) { NatCamUtilities.Log("NatCam: Failed to capture photo with exception: " + ex); }
    }

    public void setResolution(int width, int height) {
        // The requested size is snapped to a supported one; when not playing it is only stored,
        // and play applies it later.
        resolution = NatCamUtilities.ClosestResolution(getProperties(), width, height);
        NatCamUtilities.LogVerbose("Changed camera " + index + " resolution to " + resolution.width + "x" + resolution.height);
        if (isPlaying) {
            final Camera.Parameters properties = getParams();
            if (properties != null) {
                // Preview is stopped before its size is changed, then restarted with the new size.
                // The new buffer takes the old one's place in the camera's queue, as in play().
                camera.stopPreview();
                properties.setPreviewSize(resolution.width, resolution.height);
                setParams(properties);
                // A buffer is remade only if one existed, that is, if play had a consumer
                // callback; its size follows the same formula as in play.
                previewBuffer = previewBuffer != null ? new byte[(getPreviewWidth() * getPreviewHeight() * 12 / 8) + 4096] : null;
                camera.setPreviewCallbackWithBuffer(null);
                if (previewBuffer != null) camera.setPreviewCallbackWithBuffer(PreviewDataCallback);
                camera.startPreview();
                if (previewBuffer != null) camera.addCallbackBuffer(previewBuffer);
            }
        }
    }

    public void setFramerate(float framerate) {
        // The range is in the platform's fps×1000 units, as getFramerate's division shows, so the
        // log prints the upper bound in those units.
        this.framerate = NatCamUtilities.ClosestFramerate(getProperties(), framerate);
        NatCamUtilities.LogVerbose("Changed camera " + index + " framerate to " + this.framerate[1]);
        final Camera.Parameters properties = getParams();
        // No field is set here because setParams itself writes the new range.
        if (properties != null) {
            setParams(properties);
        }
    }

    public void setPhotoResolution(int width, int height) {
        // The snapped photo size is applied at once, and play and capturePhoto apply it again.
        photoResolution = NatCamUtilities.ClosestPhotoResolution(getProperties(), width, height);
        NatCamUtilities.LogVerbose("Changed camera " + index + " photo resolution to " + photoResolution.width + "x" + photoResolution.height);
        final Camera.Parameters properties = getParams();
        if (properties != null) {
            properties.setPictureSize(photoResolution.width, photoResolution.height);
            setParams(properties);
        }
    }

    public void setFocus(float x, float y) {
        final Camera.Parameters properties = getParams();
        // Tap focus runs only when bit 0 of focusMode is set: with the default mode 2, 2 & 1 = 0
        // and this returns at once, while 1 or 3 passes.
        if (properties == null || (focusMode & 0x1) != 0x1) return;
        // Both metering and focus areas must be supported, though only focus areas are set.
        if (properties.getMaxNumMeteringAreas() > 0 && properties.getMaxNumFocusAreas() > 0) {
            // Any running focus sweep is cancelled before the areas change.
            camera.cancelAutoFocus();
            if (properties.getFocusMode() != Camera.Parameters.FOCUS_MODE_AUTO && properties.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
                properties.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            List<Camera.Area> areas = new ArrayList<>();
            // y is flipped before mapping, so y = 0.25 becomes 0.75; the weight 800 lies in
            // Camera.Area's 1..1000 range.
            areas.add(new Camera.Area(NatCamUtilities.FocusArea(x, 1f - y), 800));
            properties.setFocusAreas(areas);
            setParams(properties);
            // autoFocus needs a running preview, so preview is started before it.
            camera.startPreview();
            // AutoFocusCallback later restores the stored focus mode and clears these areas.
            camera.autoFocus(AutoFocusCallback);
            NatCamUtilities.LogVerbose("Attempting to focus camera " + index + " at (" + (float) Math.round(x * 100) / 100 + ", " + (float) Math.round(y * 100) / 100 + ")");
        } else {
            // Without area support a plain autofocus still runs, and the error is logged.
            camera.autoFocus(AutoFocusCallback);
            NatCamUtilities.LogError("Camera " + index + " does not support focus");
        }
    }

    public void setExposure(int exposure) {
        final Camera.Parameters properties = getParams();
        if (properties != null) {
            int minExposure = properties.getMinExposureCompensation();
            int maxExposure = properties.getMaxExposureCompensation();
            // Clamps to the camera's compensation range in steps: with -12..12, 20 becomes 12 and
            // -20 becomes -12.
            final int clampedExposure = exposure < maxExposure ? exposure > minExposure ? exposure : minExposure : maxExposure;
            NatCamUtilities.LogVerbose("Exposing camera " + index + " to " + clampedExposure + "EV clamped from " + exposure + "EV requested");
            properties.setExposureCompensation(clampedExposure);
            setParams(properties);
        }
    }

    public void setFocusMode(int mode) {
        final Camera.Parameters properties = getParams();
        if (properties != null) {
            // Any running focus sweep is cancelled first.
            camera.cancelAutoFocus();
            if (properties.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(mode))) {
                // focusMode changes only if the camera supports the new mode, so a rejected mode
                // leaves the previous one stored.
                focusMode = mode;
                properties.setFocusMode(NatCamUtilities.FocusMode(mode));
            } else NatCamUtilities.LogError("Failed to set camera " + index + " focus mode to " + mode);
            // Clearing focus areas drops any area left by a tap focus.
            if (properties.getMaxNumFocusAreas() > 0) properties.setFocusAreas(null);
            setParams(properties);
        }
    }

    public void setExposureMode(int mode) {
        final Camera.Parameters properties = getParams();
        if (properties != null) {
            // Mode 1 locks auto-exposure; every other value unlocks it.
            if (properties.isAutoExposureLockSupported()) properties.setAutoExposureLock(mode == 1);
            else NatCamUtilities.LogError("Camera " + index + " does not support exposure lock");
            setParams(properties);
        }
    }

    public void setFlash(int mode) {
        Camera.Parameters properties = getParams();
        // Cameras reporting no flash modes return here without logging.
        if (properties == null || properties.getSupportedFlashModes() == null ) return;
        // An unsupported request keeps the previous flashMode, which the next lines apply again if
        // supported.
        if (properties.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(mode)))  flashMode = mode;
        else NatCamUtilities.LogError("Camera " + index + " does not support flash mode " + mode);
        if (properties.getSupportedFlashModes().contains(NatCamUtilities.FlashMode(flashMode)))
            properties.setFlashMode(NatCamUtilities.FlashMode(flashMode));
        setParams(properties);
    }

    public void setTorch(int mode) {
        Camera.Parameters properties = getParams();
        if (properties == null) return;
        // Mode 1 sets torch and any other value sets flash off; this local shadows the flashMode
        // field, so the field is left unchanged and capturePhoto still applies it.
        String flashMode = mode == 1 ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
        final List<String> modes = properties.getSupportedFlashModes();
        if (modes == null) NatCamUtilities.LogError("Camera does not support torch");
        else {
            if (modes.contains(flashMode)) properties.setFlashMode(flashMode);
            else NatCamUtilities.LogError("Camera does not support torch");
            setParams(properties);
            camera.startPreview();
        }
    }

    public void setZoom(float zoom) {
        final Camera.Parameters properties = getParams();
        if (properties == null || !properties.isZoomSupported()) return;
        final List<Integer> ratios = properties.getZoomRatios();
        if (ratios == null || ratios.isEmpty()) return ;
        // Zoom ratios are in hundredths (100 = 1x), so the factor is scaled to match and the
        // nearest ratio's index becomes the zoom; with ratios [100, 150, 200] and zoom 1.6, 160 is
        // nearest 150, giving index 1. Ties keep the lower index because the test is strict.
        zoom *= 100f;
        int idx = 0;
        for (int i = 0; i < ratios.size(); i++)
            if (Math.abs(zoom - ratios.get(i)) < Math.abs(zoom - ratios.get(idx))) idx = i;
        if (properties.getZoom() != idx) properties.setZoom(idx);
        setParams(properties);
    }

    public void setPreviewCallback(Camera.PreviewCallback callback) { previewCallback = callback; }

    /*
    Accessors
     */

    public int getIndex() { return index; }

    public int getPreviewWidth() { return resolution.width; }

    public int getPreviewHeight() { return resolution.height; }

    public int getPhotoWidth() { return photoResolution.width; }

    public int getPhotoHeight() { return photoResolution.height; }

    /**
     * framerate[1] is in fps×1000, so 30000 gives 30.
     */
    public int getFramerate() { return (int) (framerate[1] / 1000f); }

    /**
     * Reads the format from the cached snapshot.
     */
    public int getFormat() { return getProperties().getPreviewFormat(); }

    public int getFocusMode() { return focusMode; }

    public int getFlashMode() { return flashMode; }

    public float getZoom() {
        float zoom = 1f;
        final Camera.Parameters properties = getParams();
        if (properties != null && properties.isZoomSupported()) {
            final List<Integer> ratios = getProperties().getZoomRatios();
            // Maps the current zoom index back through the ratio list, so index 1 of [100, 150,
            // 200] gives 1.5; a closed camera or one without zoom gives 1.
            zoom = ratios.get(getParams().getZoom()) / 100f;
        }
        return zoom;
    }

    public Camera.Parameters getProperties() {
        // Caches the first non-null snapshot; while nothing is cached and the camera is closed,
        // this returns null.
        properties = properties != null ? properties : getParams();
        return properties;
    }

    public Camera getCamera() {
        synchronized (cameraFence) {
            return camera;
        }
    }

    public boolean isRearFacing() {
        // loadFacing stores 0 for back-facing, and CAMERA_FACING_BACK is itself 0, so this matches
        // back cameras.
        return facing[0] == Camera.CameraInfo.CAMERA_FACING_BACK;
    }

    public boolean isPlaying() { return isPlaying; }

    /*
    Implementation
     */

    private final int index;
    /**
     * Lock on the camera handle for open, close, pause, getParams and getCamera.
     */
    private final Object cameraFence = new Object();
    private Camera camera;
    /**
     * Volatile so that play and pause state is seen across threads.
     */
    private volatile boolean isPlaying;
    private byte[] previewBuffer;
    /**
     * Codes are turned into platform strings by NatCamUtilities.FocusMode; setFocus treats bit 0
     * as enabling tap focus.
     */
    private int focusMode = 2;
    private int flashMode = 0;

    private Camera.Size resolution;
    private Camera.Size photoResolution;
    private Camera.Parameters properties;
    /**
     * Minimum and maximum preview fps, in fps×1000 units.
     */
    private int[] framerate;
    /**
     * One-element array, filled once by loadFacing.
     */
    private int[] facing;
    private Camera.PreviewCallback previewCallback;

    private void loadFacing() {
        if (facing == null) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(index, info);
            facing = new int[] {info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1 };
        }
    }

    public Camera.Parameters getParams() {
        synchronized (cameraFence) {
            return camera != null ? camera.getParameters() : null;
        }
    }

    private void setParams(Camera.Parameters params) {
        // Requires an open camera and a non-null framerate; the stored range is reapplied on every
        // push.
        params.setPreviewFpsRange(framerate[0], framerate[1]);
        camera.setParameters(params);
    }

    Camera.PreviewCallback PreviewDataCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, final Camera camera) {
            if (camera == null) return;
            // The single buffer is handed back to the camera after the consumer has run. The
            // consumer receives the previewBuffer field, not the data argument.
            if (previewCallback != null)
                previewCallback.onPreviewFrame(previewBuffer, camera);
            camera.addCallbackBuffer(previewBuffer);
        }
    };

    Camera.AutoFocusCallback AutoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            NatCamUtilities.LogVerbose("Camera " + index + " " + (success ? "focus was successful" : "focus was unsuccessful"));
            // The sweep is ended, and the stored focus mode and cleared areas replace the tap
            // settings before preview restarts.
            camera.cancelAutoFocus();
            final Camera.Parameters params = camera.getParameters();
            if (params.getSupportedFocusModes().contains(NatCamUtilities.FocusMode(focusMode)))
                params.setFocusMode(NatCamUtilities.FocusMode(focusMode));
            if (params.getMaxNumFocusAreas() > 0)
                params.setFocusAreas(null);
            setParams(params);
            camera.startPreview();
        }
    };
}
