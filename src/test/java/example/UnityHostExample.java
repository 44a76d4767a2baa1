package example;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Looper;
import android.util.SparseArray;

import com.google.android.gms.vision.barcode.Barcode;
import com.pelmeria.natcam.NatCam;
import com.pelmeria.natcam.TestHost;
import com.pelmeria.natcamextended.NatCamExtended;
import com.ralvanix.linkbridge.DeepLinkBridge;
import com.zalnobex.ibeacon.BeaconService;
import com.zalnobex.ibeacon.BeaconServiceTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.time.Duration;

import stubs.ShadowBarcodeDetector;

/**
 * Unity's part, as a scene's scripts would play it: the app opened by a link, the camera with
 * detection, beacon ranging and a saved photo. Prints all that Unity receives. Not a test: run it
 * with mvn -q test -Dtest=UnityHostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void scene() {
        // The phone: two cameras, Bluetooth on, and a QR code in front of the rear camera
        TestHost.addCameras();
        final Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = "https://example.org/ticket/7";
        barcode.cornerPoints = new Point[] { new Point(280, 200), new Point(360, 200), new Point(360, 280), new Point(280, 280) };
        ShadowBarcodeDetector.seen = new SparseArray<>();
        ShadowBarcodeDetector.seen.put(0, barcode);

        // The player activity starts from a link
        final DeepLinkBridge player = Robolectric.buildActivity(DeepLinkBridge.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("linkbridge://open?item=42"))).create().get();
        System.out.println("ReturnURL: " + player.ReturnURL());
        System.out.println("ReturnValue(item): " + player.ReturnValue("item"));

        // The camera, with detection, drawn on the render thread
        System.out.println("supportsMetadata: " + NatCamExtended.supportsMetadata());
        NatCamExtended.setDetection(true);
        NatCam.setOrientation((byte) 0);
        NatCam.play(0);
        TestHost.renderThread();
        shadowOf(NatCam.getCamera().getCamera()).invokePreviewCallback(new byte[16]);

        // Beacon ranging, with one beacon in range
        final BluetoothAdapter adapter = ((BluetoothManager) player.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        final ShadowBluetoothAdapter bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
        final BeaconService beacons = new BeaconService();
        beacons.Init(false);
        bluetooth.getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -65, BeaconServiceTest.advertisement(1, 2, -59));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        beacons.Stop();

        // A photo saved to the gallery
        NatCamExtended.savePhoto(new byte[] { (byte) 0x89, 'P', 'N', 'G' }, 2, 1);
        TestHost.idleAll();

        NatCam.release();
        TestHost.renderThread();
        for (String message : TestHost.unity()) System.out.println("Unity received: " + message);
    }
}
