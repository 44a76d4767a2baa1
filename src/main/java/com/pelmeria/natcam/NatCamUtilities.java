package com.pelmeria.natcam;

import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Log;

import java.util.List;

/**
 * Logging and the choices made from a camera's supported parameters.
 */
public final class NatCamUtilities {

    private static final String TAG = "NatCam";

    public static void Log(String message) { Log.d(TAG, message); }

    public static void LogVerbose(String message) { Log.v(TAG, message); }

    public static void LogError(String message) { Log.e(TAG, message); }

    /**
     * The supported picture size with the most pixels.
     */
    public static Camera.Size HighestPhotoResolution(Camera.Parameters properties) {
        Camera.Size highest = null;
        for (Camera.Size size : properties.getSupportedPictureSizes())
            if (highest == null || size.width * size.height > highest.width * highest.height) highest = size;
        return highest;
    }

    public static Camera.Size ClosestResolution(Camera.Parameters properties, int width, int height) {
        return Closest(properties.getSupportedPreviewSizes(), width, height);
    }

    public static Camera.Size ClosestPhotoResolution(Camera.Parameters properties, int width, int height) {
        return Closest(properties.getSupportedPictureSizes(), width, height);
    }

    /**
     * The supported fps range, in the camera API's fps * 1000, whose maximum is nearest the
     * requested frame rate. Ties keep the first range. Returns {min, max}.
     */
    public static int[] ClosestFramerate(Camera.Parameters properties, float framerate) {
        final float target = framerate * 1000f;
        int[] closest = null;
        for (int[] range : properties.getSupportedPreviewFpsRange())
            if (closest == null || Math.abs(range[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - target) < Math.abs(closest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] - target))
                closest = range;
        return new int[] { closest[Camera.Parameters.PREVIEW_FPS_MIN_INDEX], closest[Camera.Parameters.PREVIEW_FPS_MAX_INDEX] };
    }

    /**
     * Bit 1 is continuous auto-focus, bit 0 alone is tap-to-focus (auto), and no bit is fixed.
     */
    public static String FocusMode(int mode) {
        if ((mode & 0x2) != 0) return Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        if ((mode & 0x1) != 0) return Camera.Parameters.FOCUS_MODE_AUTO;
        return Camera.Parameters.FOCUS_MODE_FIXED;
    }

    /**
     * 1 is on, 2 is off, and anything else is auto.
     */
    public static String FlashMode(int mode) {
        switch (mode) {
            case 1:     return Camera.Parameters.FLASH_MODE_ON;
            case 2:     return Camera.Parameters.FLASH_MODE_OFF;
            default:    return Camera.Parameters.FLASH_MODE_AUTO;
        }
    }

    /**
     * The viewport point (0..1 on each axis) as a 200 x 200 area in the camera's -1000..1000
     * space, kept inside it. (0.5, 0.5) gives (-100, -100, 100, 100).
     */
    public static Rect FocusArea(float x, float y) {
        final int centerX = Math.round(x * 2000f - 1000f), centerY = Math.round(y * 2000f - 1000f);
        final int left = Math.max(-1000, Math.min(800, centerX - 100)), top = Math.max(-1000, Math.min(800, centerY - 100));
        return new Rect(left, top, left + 200, top + 200);
    }

    private static Camera.Size Closest(List<Camera.Size> sizes, int width, int height) {
        Camera.Size closest = null;
        for (Camera.Size size : sizes)
            if (closest == null || Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(closest.width - width) + Math.abs(closest.height - height))
                closest = size;
        return closest;
    }
}
