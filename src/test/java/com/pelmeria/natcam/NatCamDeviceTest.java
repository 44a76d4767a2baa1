/*
 * Exercises NatCamDevice's controls against Robolectric's shadow camera. setUp registers the test
 * cameras, plays camera 1 and runs the queued render work, so every test starts with an open,
 * configured device. Each test calls a setter and then reads the live camera parameters. tearDown
 * puts the defaults back and releases NatCam.
 */
package com.pelmeria.natcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadow.api.Shadow;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NatCamDeviceTest {

    private NatCamDevice device;

    @Before
    public void setUp() {
        TestHost.addCameras();
        NatCam.play(1);
        // play only queues its work; the device is open only after the render thread has run it.
        TestHost.renderThread();
        device = NatCam.getCamera();
    }

    @After
    public void tearDown() {
        // The device table lives as long as the app: put back what the tests changed
        device.setResolution(640, 480);
        device.setFramerate(30);
        device.setPhotoResolution(800, 600);
        device.setFocusMode(2);
        device.setFlash(0);
        device.setPreviewCallback(null);
        NatCam.release();
        TestHost.renderThread();
    }

    private Camera.Parameters live() {
        return device.getParams();
    }

    @Test
    public void controlsReachTheCamera() {
        // While a consumer's frames play, a new size brings a new buffer into the camera's queue
        device.setPreviewCallback((data, camera) -> { });
        device.play();
        device.setResolution(300, 200);
        // 300 x 200 resolves to the supported 320 x 240, the size nearest by summed width and
        // height distance.
        assertEquals(320, live().getPreviewSize().width);
        final List<byte[]> buffers = shadowOf(device.getCamera()).getAddedCallbackBuffers();
        // 320 * 240 * 12 bits per pixel / 8 gives 115200 bytes, plus 4096, which is 119296.
        assertEquals(320 * 240 * 12 / 8 + 4096, buffers.get(buffers.size() - 1).length);
        device.setFramerate(15);
        assertEquals(15, device.getFramerate());
        final int[] range = new int[2];
        live().getPreviewFpsRange(range);
        // The range is kept in fps * 1000, so 15 fps becomes a maximum of 15000.
        assertEquals(15000, range[1]);
        device.setPhotoResolution(300, 200);
        assertEquals(320, live().getPictureSize().width);
        device.setFlash(1);
        assertEquals(Camera.Parameters.FLASH_MODE_ON, live().getFlashMode());
        device.setTorch(0);
        // A torch value of 0 turns the flash off, overriding the flash-on set just before.
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, live().getFlashMode());
        // Setting this key makes the parameters report auto-exposure lock as supported, without
        // which the lock would not be applied.
        live().set("auto-exposure-lock-supported", "true");
        device.setExposureMode(1);
        assertTrue(live().getAutoExposureLock());
    }

    @Test
    public void exposureIsClampedToTheDeviceRange() {
        live().set("min-exposure-compensation", -3);
        live().set("max-exposure-compensation", 3);
        // The device range is -3 to 3, so 5 clamps to 3, -7 to -3, and 1 is kept.
        device.setExposure(5);
        assertEquals(3, live().getExposureCompensation());
        device.setExposure(-7);
        assertEquals(-3, live().getExposureCompensation());
        device.setExposure(1);
        assertEquals(1, live().getExposureCompensation());
    }

    @Test
    public void zoomTakesTheNearestRatio() {
        // A device's ratios never change: the cached parameters have them too
        for (Camera.Parameters parameters : new Camera.Parameters[] { live(), device.getProperties() }) {
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 2);
            parameters.set("zoom-ratios", "100,150,200");
        }
        // 1.7 is 170 in ratio units: 150 is 20 away and 200 is 30 away, so index 1 and ratio 1.5
        // are chosen.
        device.setZoom(1.7f);
        assertEquals(1, live().getZoom());
        assertEquals(1.5f, device.getZoom(), 0f);
    }

    @Test
    public void unsupportedFlashKeepsThePreviousMode() {
        final ShadowCamera.ShadowParameters parameters = Shadow.extract(live());
        parameters.setSupportedFlashModes(Camera.Parameters.FLASH_MODE_AUTO, Camera.Parameters.FLASH_MODE_OFF);
        // Off is supported and is applied; on is not supported, so the second call leaves the mode
        // at 2.
        device.setFlash(2);
        device.setFlash(1);
        assertEquals(2, device.getFlashMode());
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, live().getFlashMode());
    }

    @Test
    public void tapToFocusRunsOnlyWithBitZero() {
        final ShadowCamera.ShadowParameters parameters = Shadow.extract(live());
        parameters.setMaxNumFocusAreas(1);
        parameters.setMaxNumMeteringAreas(1);
        final ShadowCamera camera = shadowOf(device.getCamera());
        // The default mode has bit 1, continuous, set, so a tap does not start an auto-focus.
        device.setFocus(0.5f, 0.5f);
        assertFalse(camera.hasRequestedAutoFocus());
        device.setFocusMode(1);
        assertEquals(1, device.getFocusMode());
        device.setFocus(0.5f, 0.5f);
        assertTrue(camera.hasRequestedAutoFocus());
        // The centre tap gives the area (-100, -100, 100, 100).
        assertEquals(NatCamUtilities.FocusArea(0.5f, 0.5f), live().getFocusAreas().get(0).rect);
        // Completes the auto-focus; the camera then stays in auto focus mode.
        camera.invokeAutoFocusCallback(true, device.getCamera());
        assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, live().getFocusMode());
    }

    @Test
    public void capturePhotoAppliesSizeAndFlashAndDeliversTheJpeg() {
        device.setPhotoResolution(640, 480);
        device.setFlash(2);
        final byte[][] jpeg = new byte[1][];
        // The shadow delivers the JPEG before capturePhoto returns, so it is checked straight
        // away.
        device.capturePhoto((data, camera) -> jpeg[0] = data);
        assertNotNull(jpeg[0]);
        assertEquals(640, live().getPictureSize().width);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, live().getFlashMode());
    }
}
