package com.pelmeria.natcam;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import stubs.ShadowNatCamRenderDispatch;

/**
 * What the tests need of the hosts: the phone's cameras, Unity's render thread and what Unity
 * receives.
 */
public final class TestHost {

    /**
     * A rear camera 0 and a front camera 1, added before NatCamDevice first inspects them.
     */
    public static void addCameras() {
        for (int facing : new int[] { Camera.CameraInfo.CAMERA_FACING_BACK, Camera.CameraInfo.CAMERA_FACING_FRONT }) {
            final Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = facing;
            ShadowCamera.addCameraInfo(facing, info);
        }
    }

    /**
     * Runs the call as Unity's main thread would, where no GL context is current.
     */
    public static void offRenderThread(Runnable call) {
        ShadowNatCamRenderDispatch.contextActive = false;
        try { call.run(); }
        finally { ShadowNatCamRenderDispatch.contextActive = true; }
    }

    /**
     * Plays one pass of Unity's render thread, which calls NatCamRenderDispatch.Invoke.
     */
    public static void renderThread() {
        ReflectionHelpers.callStaticMethod(NatCamRenderDispatch.class, "Invoke");
    }

    /**
     * Runs all that is queued on every looper, the plug-ins' worker threads included.
     */
    public static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
    }

    /**
     * What Unity has received, as its stand-ins log it.
     */
    public static List<String> unity() {
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }
}
