/*
 * Tests NatCam's preview life cycle, the render dispatch and the utility choices on the shadow
 * cameras that TestHost registers. Calls wrapped in offRenderThread act as another thread, so
 * their dispatched delegates wait until renderThread runs them. tearDown clears the frame hook and
 * releases NatCam, then runs the render thread so the next test starts without a camera.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import stubs.ShadowNatCamRenderDispatch;

@RunWith(RobolectricTestRunner.class)
public class NatCamTest {

    @Before
    public void setUp() {
        TestHost.addCameras();
    }

    @After
    public void tearDown() {
        NatCam.frameHook = null;
        NatCam.release();
        TestHost.renderThread();
    }

    @Test
    public void discoversCamerasWithTheirDefaults() {
        assertEquals(2, NatCamDevice.getCount());
        assertTrue(NatCam.isRearFacing(0));
        assertFalse(NatCam.isRearFacing(1));
        final NatCamDevice camera = NatCamDevice.getCamera(0);
        assertEquals(640, camera.getPreviewWidth());
        assertEquals(480, camera.getPreviewHeight());
        assertEquals(800, camera.getPhotoWidth());
        assertEquals(600, camera.getPhotoHeight());
        assertEquals(30, camera.getFramerate());
    }

    @Test
    public void previewStartsOnTheRenderThreadAndUpdatesOncePerFrame() {
        final NatCamDevice device = NatCamDevice.getCamera(0);
        final List<byte[]> frames = new ArrayList<>();
        final List<Integer> queued = new ArrayList<>();
        device.setPreviewCallback((data, camera) -> {
            frames.add(data);
            queued.add(shadowOf(camera).getAddedCallbackBuffers().size());
        });
        // Set before play: no renderer exists yet, so it is only stored, and play's configure
        // applies it.
        NatCam.setOrientation((byte) 1);
        TestHost.offRenderThread(() -> NatCam.play(0));
        // play was called off the render thread, so nothing has run yet.
        assertNull(NatCam.getCamera());
        TestHost.renderThread();
        assertSame(device, NatCam.getCamera());
        assertTrue(device.isPlaying());
        assertTrue(shadowOf(device.getCamera()).isPreviewing());
        // Portrait: the renderer is the preview turned upright
        assertEquals(480, NatCam.getRenderer().getWidth());
        // The 640 x 480 preview is swapped to 480 x 640 because orientation 1 is portrait.
        assertEquals(640, NatCam.getRenderer().getHeight());

        shadowOf(device.getCamera()).invokePreviewCallback(new byte[16]);
        assertEquals(1, frames.size());
        // The buffer goes back to the camera only once the consumer has read it
        assertEquals(List.of(1), queued);
        assertEquals(2, shadowOf(device.getCamera()).getAddedCallbackBuffers().size());

        final List<Long> updates = new ArrayList<>();
        NatCam.frameHook = (texture, timestamp) -> updates.add(timestamp);
        // The private SurfaceTexture is fetched so frame-available events can be posted to it as
        // the camera would.
        final SurfaceTexture texture = ReflectionHelpers.getStaticField(NatCam.class, "surfaceTexture");
        TestHost.offRenderThread(() -> {
            for (int i = 0; i < 2; i++)
                ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                        ReflectionHelpers.ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
            // Idling the main looper delivers both events to the frame listener, and each
            // dispatches the same keyed update.
            shadowOf(Looper.getMainLooper()).idle();
        });
        // The update waits for the render thread, so nothing has reached the hook yet.
        assertTrue(updates.isEmpty());
        TestHost.renderThread();
        // The two frames share one key, so they produced a single update.
        assertEquals(1, updates.size());

        // pause is not dispatched, so it takes effect at once.
        NatCam.pause();
        assertFalse(device.isPlaying());
        TestHost.offRenderThread(NatCam::release);
        TestHost.renderThread();
        assertNull(NatCam.getCamera());
        // Release also closed the device's underlying camera.
        assertNull(device.getCamera());
    }

    @Test
    public void dispatchRunsKeyedDelegatesFirstAndOncePerKey() {
        final List<String> ran = new ArrayList<>();
        TestHost.offRenderThread(() -> {
            NatCamRenderDispatch.Dispatch(() -> ran.add("plain"));
            NatCamRenderDispatch.Dispatch(() -> ran.add("key 2"), 2);
            NatCamRenderDispatch.Dispatch(() -> ran.add("key 1"), 1);
            NatCamRenderDispatch.Dispatch(() -> ran.add("key 1 again"), 1);
            // Without a context the render thread runs nothing
            TestHost.renderThread();
        });
        // The delegates were queued while off the render thread and without a context, so none
        // have run.
        assertTrue(ran.isEmpty());
        TestHost.renderThread();
        // Keyed delegates run before plain ones in ascending key order, and the first delegate for
        // a key is kept while the later one is dropped.
        assertEquals(List.of("key 1", "key 2", "plain"), ran);
        // On the render thread, with its context, a delegate runs at once
        NatCamRenderDispatch.Dispatch(() -> ran.add("inline"));
        assertEquals("inline", ran.get(3));
    }

    @Test
    public void utilitiesPickTheNearestSupportedSizeAndFramerate() {
        final Camera.Parameters properties = NatCamDevice.getCamera(0).getProperties();
        final Camera.Size size = NatCamUtilities.ClosestResolution(properties, 300, 200);
        // 320 x 240 is 20 + 40 = 60 away from 300 x 200, nearer than any other supported size.
        assertEquals(320, size.width);
        assertEquals(240, size.height);
        // 24 fps is 24000: the range with maximum 30000 is 6000 away, nearer than 15000's 9000.
        assertArrayEquals(new int[] { 10000, 30000 }, NatCamUtilities.ClosestFramerate(properties, 24f));
        // 16 fps is 16000: the range with maximum 15000 is only 1000 away, so it is chosen.
        assertArrayEquals(new int[] { 15000, 15000 }, NatCamUtilities.ClosestFramerate(properties, 16f));
    }
}
