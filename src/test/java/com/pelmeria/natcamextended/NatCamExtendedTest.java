/*
 * Checks that detection results, photo saves and the Play services check reach Unity with the
 * right values. Each detection test sets what a shadow detector returns, runs one preview frame
 * through detect, and searches the log read by TestHost.unity for the expected Update call. The
 * static state a test sets is undone in tearDown, so the tests do not depend on their order. That
 * state is the detection switch, the camera, the detector results and the service status.
 */
package com.pelmeria.natcamextended;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.SparseArray;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.internal.vision.zzaj;
import com.google.android.gms.internal.vision.zzac;
import com.google.android.gms.internal.vision.zzw;
import com.google.android.gms.vision.barcode.Barcode;
import com.google.android.gms.vision.face.Contour;
import com.google.android.gms.vision.face.Face;
import com.google.android.gms.vision.face.Landmark;
import com.google.android.gms.vision.text.TextBlock;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.NatCamDevice;
import com.pelmeria.natcam.TestHost;
import com.ralvanix.linkbridge.DeepLinkBridge;
import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import stubs.ShadowBarcodeDetector;
import stubs.ShadowFaceDetector;
import stubs.LegacyMediaStore;
import stubs.ShadowGoogleApiAvailability;
import stubs.ShadowTextRecognizer;

@RunWith(RobolectricTestRunner.class)
public class NatCamExtendedTest {

    @Before
    public void setUp() {
        TestHost.addCameras();
        // Creating the DeepLinkBridge activity makes it UnityPlayer.currentActivity, which
        // metadataNeedsPlayServices uses to reach the notification service.
        Robolectric.buildActivity(DeepLinkBridge.class).create();
    }

    @After
    public void tearDown() {
        NatCamExtended.setDetection(false);
        NatCam.release();
        // Release is followed by one render pass, the same order detect uses after play, so
        // whatever release leaves for the render thread is done before the next test.
        TestHost.renderThread();
        // The detector results and the service status are static fields. Each is reset here, the
        // status back to SUCCESS after metadataNeedsPlayServices changes it.
        ShadowBarcodeDetector.seen = new SparseArray<>();
        ShadowFaceDetector.seen = new SparseArray<>();
        ShadowTextRecognizer.seen = new SparseArray<>();
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;
    }

    // A landscape preview (640 x 480) from the camera, one frame through the detection providers
    private List<String> detect(int camera) {
        NatCamExtended.setDetection(true);
        // Orientation 0 with the 640 by 480 preview is the frame that every expected coordinate
        // below is measured in: y is flipped as 480 - y, and on the front camera x as 640 - x.
        NatCam.setOrientation((byte) 0);
        NatCam.play(camera);
        TestHost.renderThread();
        // The 16 zero bytes are never read by the shadow detectors, which return their set results
        // whatever the frame holds.
        shadowOf(NatCamDevice.getCamera(camera).getCamera()).invokePreviewCallback(new byte[16]);
        // Only once every looper, the workers included, has been idled are the results sure to be
        // in the log.
        TestHost.idleAll();
        return TestHost.unity();
    }

    private static void assertReceived(String message, List<String> unity) {
        // The whole log is the failure message, so a miss shows what did arrive.
        assertTrue(unity.toString(), unity.contains(message));
    }

    private static <T> SparseArray<T> seen(T item) {
        final SparseArray<T> items = new SparseArray<>();
        items.put(0, item);
        return items;
    }

    private static Barcode barcode() {
        final Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = "hello";
        // These corners span x 100 to 160 and y 200 to 240, which makes a 60 by 40 box centred at
        // 130, 220.
        barcode.cornerPoints = new Point[] { new Point(100, 200), new Point(160, 200), new Point(160, 240), new Point(100, 240) };
        return barcode;
    }

    @Test
    public void barcodeReachesUnityWithYFlipped() {
        ShadowBarcodeDetector.seen = seen(barcode());
        // The centre's y of 220 reaches Unity as 480 - 220 = 260 while x stays 130, and the QR
        // format arrives as symbology 1.
        assertReceived("UpdateBarcode(130.0, 260.0, 60.0, 40.0, hello, 1)", detect(0));
    }

    @Test
    public void frontCameraMirrorsX() {
        ShadowBarcodeDetector.seen = seen(barcode());
        // On camera 1 the same box has its x mirrored to 640 - 130 = 510, and y is flipped as on
        // the rear camera.
        assertReceived("UpdateBarcode(510.0, 260.0, 60.0, 40.0, hello, 1)", detect(1));
    }

    @Test
    public void faceReachesUnityWithIdAndAngles() {
        // A face is made with its centre
        ShadowFaceDetector.seen = seen(new Face(7, new PointF(40, 100), 80, 60, 15f, -10f, 0f, new Landmark[0], new Contour[0], -1f, -1f, -1f, 0f));
        // The face's x of 40 passes unchanged and its y of 100 becomes 480 - 100 = 380. The
        // constructor's 15 and -10 arrive in the other order, as -10 then 15.
        assertReceived("UpdateFace(40.0, 380.0, 80.0, 60.0, 7, -10.0, 15.0)", detect(0));
    }

    @Test
    public void textReachesUnityWithItsValue() {
        final zzw box = new zzw(10, 20, 100, 30, 0f);
        final SparseArray<zzac> lines = seen(new zzac(new zzaj[0], box, box, box, "EXIT", 1f, "en", 0, false, 0, 0));
        // The TextBlock is built through reflection from the SparseArray of lines, which holds one
        // line whose value is EXIT.
        ShadowTextRecognizer.seen = seen(ReflectionHelpers.callConstructor(TextBlock.class, ReflectionHelpers.ClassParameter.from(SparseArray.class, lines)));
        // With the box at 10, 20 and 100 by 30, its centre is 60, 35, so Unity gets x 60 and y 480
        // - 35 = 445 along with the line's text.
        assertReceived("UpdateText(60.0, 445.0, 100.0, 30.0, EXIT)", detect(0));
    }

    @Test
    public void metadataOrientationTurnsTheOtherWayWhenCanted() {
        assertEquals(3, MetadataProvider.getMetadataOrientation((byte) 1));
        assertEquals(1, MetadataProvider.getMetadataOrientation((byte) 9));
        assertEquals(2, MetadataProvider.getMetadataOrientation((byte) 10));
    }

    @Test
    public void savePhotoGoesToTheGalleryOrTheAlbum() throws Exception {
        // The provider registered under MediaStore.AUTHORITY takes the inserts, so store.rows
        // holds every row that savePhoto makes, in order.
        final LegacyMediaStore store = Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        final byte[] photo = { 1, 2, 3 };
        // Mode 2 with no album name goes to the gallery. The URI's id 1 is the row count that
        // insert returns after the first row.
        NatCamExtended.savePhoto(photo, 2, 7);
        NatCamExtended.setAlbumName("Trips");
        NatCamExtended.savePhoto(photo, 4, 8);
        // Mode 1 leaves neither a row nor a Unity message, as the counts of 2 below show.
        NatCamExtended.savePhoto(photo, 1, 9);
        // The saves and their Unity messages are checked only after every looper is idled.
        TestHost.idleAll();
        final List<String> unity = TestHost.unity();
        assertEquals(2, store.rows.size());
        assertEquals("UpdateSave(2, content://media/external/images/media/1, 7)", unity.get(0));
        // The gallery row carried no DATA, so the provider's openFile filled it with a file of its
        // own, and that file holds the photo bytes.
        final File gallery = new File(store.rows.get(0).getAsString(MediaStore.Images.Media.DATA));
        assertArrayEquals(photo, Files.readAllBytes(gallery.toPath()));
        final File album = new File(store.rows.get(1).getAsString(MediaStore.Images.Media.DATA));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Trips"), album.getParentFile());
        // The album file is named photo_ followed by digits and underscores, ending in .png,
        // inside the album folder on external storage.
        assertTrue(album.getName().matches("photo_[\\d_]+\\.png"));
        assertArrayEquals(photo, Files.readAllBytes(album.toPath()));
        // Mode 4 reports the album file's absolute path, where mode 2 reported the content URI.
        assertEquals("UpdateSave(4, " + album.getAbsolutePath() + ", 8)", unity.get(1));
        assertEquals(2, unity.size());
    }

    @Test
    public void metadataNeedsPlayServices() {
        assertTrue(NatCamExtended.supportsMetadata());
        // SERVICE_MISSING makes supportsMetadata false and posts one error notification through
        // the activity created in setUp.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        assertFalse(NatCamExtended.supportsMetadata());
        final NotificationManager notifications = (NotificationManager) UnityPlayer.currentActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }
}
