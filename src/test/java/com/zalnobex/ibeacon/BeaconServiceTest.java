/*
 * Checks BeaconService and Beacon against a shadow Bluetooth adapter. A scan runs for one period,
 * then stops and reports the beacons it saw to Unity in one RangeBeacons message. A record is
 * parsed into UUID, major, minor and a range. Scan called from another thread must still leave one
 * pending scan loop. Adapter state changes and the enable-Bluetooth dialog reach Unity as state
 * reports. Time passes only when the tests idle the main looper.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.pelmeria.natcam.TestHost;
import com.ralvanix.linkbridge.DeepLinkBridge;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    private static final String UUID = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";

    private Activity unity;
    private BluetoothAdapter adapter;
    private ShadowBluetoothAdapter bluetooth;

    @Before
    public void setUp() {
        // The activity supplies the Bluetooth service, and it is the activity that BeaconService
        // starts HelperActivity from, as the last test shows.
        unity = Robolectric.buildActivity(DeepLinkBridge.class).create().get();
        adapter = ((BluetoothManager) unity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        bluetooth = shadowOf(adapter);
        bluetooth.setEnabled(true);
    }

    // An iBeacon advertisement: flags, then Apple's manufacturer data with the 0x02 0x15 prefix
    public static byte[] advertisement(int major, int minor, int txPower) {
        // The 62 bytes are laid out as a head of 9, then the UUID in 16, major in 2, minor in 2
        // and tx power in 1, with zeros after byte 29.
        final byte[] record = new byte[62];
        // The 26 counts the bytes after it in this block: 1 type, 2 company id, 2 prefix, 16 UUID,
        // 2 major, 2 minor and 1 tx power.
        final byte[] head = { 2, 1, 6, 26, (byte) 0xff, 0x4c, 0, 2, 0x15 };
        System.arraycopy(head, 0, record, 0, head.length);
        final String hex = UUID.replace("-", "");
        // Each pair of hex digits of the UUID, with its dashes removed, gives one of bytes 9 to
        // 24.
        for (int i = 0; i < 16; i++) record[9 + i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Major and minor are stored high byte first, so 258 becomes the bytes 1, 2.
        record[25] = (byte) (major >> 8);
        record[26] = (byte) major;
        record[27] = (byte) (minor >> 8);
        record[28] = (byte) minor;
        // Only the low eight bits are kept, so -59 reads back as -59 from a signed byte.
        record[29] = (byte) txPower;
        return record;
    }

    private void idle(long millis) {
        // Runs the main-looper tasks that fall due within the given millis and advances its clock,
        // the clock that scan periods are timed on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void rangingReportsEachBeaconEveryScanPeriod() {
        final BeaconService service = new BeaconService();
        service.Init(true);
        // Init(true) starts a scan at once, and its single LE callback receives the
        // advertisements.
        final BluetoothAdapter.LeScanCallback scan = bluetooth.getSingleLeScanCallback();
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:55"), -59, advertisement(258, 3, -59));
        // An all-zero record fails IsBeaconData and is left out of the report.
        scan.onLeScan(adapter.getRemoteDevice("00:11:22:33:44:66"), -70, new byte[62]);
        idle(1000);
        // After one 1000 ms period the scan is stopped and its beacons are reported in one
        // message, each beacon's toString followed by a semicolon.
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        final List<String> unity = TestHost.unity();
        assertEquals(1, unity.size());
        final Beacon beacon = new Beacon(advertisement(258, 3, -59), -59);
        assertEquals("IBeaconReceiver.RangeBeacons(" + beacon + ";)", unity.get(0));
        // The next scan follows a period later, until Stop
        idle(1000);
        assertFalse(bluetooth.getLeScanCallbacks().isEmpty());
        service.Stop();
        // Stop removes the scan at once and cancels the pending restart, so even 5 seconds later
        // none has started, while Scan starts one immediately.
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        idle(5000);
        assertTrue(bluetooth.getLeScanCallbacks().isEmpty());
        service.Scan();
        assertFalse(bluetooth.getLeScanCallbacks().isEmpty());
    }

    @Test
    public void beaconParsesTheRecordAndRangesByAccuracy() {
        // A tx power equal to the received strength of -59 gives NEAR. A stronger -40 gives
        // IMMEDIATE, a weaker -90 gives FAR, and 0 gives UNKNOWN.
        final Beacon beacon = new Beacon(advertisement(258, 3, -59), -59);
        assertEquals(UUID, beacon.UUID);
        assertEquals(258, beacon.major);
        assertEquals(3, beacon.minor);
        assertEquals(-59, beacon.strength);
        assertEquals(BeaconRange.NEAR, beacon.range);
        assertEquals(BeaconRange.IMMEDIATE, new Beacon(advertisement(1, 1, -59), -40).range);
        assertEquals(BeaconRange.FAR, new Beacon(advertisement(1, 1, -59), -90).range);
        assertEquals(BeaconRange.UNKNOWN, new Beacon(advertisement(1, 1, -59), 0).range);
        // Without the flags block the same fields come three bytes earlier
        assertEquals(beacon.toString(), new Beacon(Arrays.copyOfRange(advertisement(258, 3, -59), 3, 62), -59).toString());
        assertTrue(Beacon.IsBeaconData(advertisement(1, 1, -59)));
        assertFalse(Beacon.IsBeaconData(new byte[62]));
    }

    @Test
    public void scanFromUnitysThreadRightAfterInitKeepsOneScanLoop() throws Exception {
        final BeaconService service = new BeaconService();
        final Throwable[] failure = new Throwable[1];
        // Init and Scan run on a plain thread with no looper of its own, and anything thrown is
        // kept so that it fails the test.
        final Thread unityThread = new Thread(() -> {
            try {
                service.Init(false);
                service.Scan();
            } catch (Throwable e) { failure[0] = e; }
        });
        unityThread.start();
        unityThread.join();
        assertNull(failure[0]);
        // Half a period in, a second Scan from the test thread must replace the first loop rather
        // than add another one.
        idle(500);
        service.Scan();
        // Only the scan started last is pending
        final ShadowLooper main = shadowOf(Looper.getMainLooper());
        // If the earlier loop's task were still queued, the next task would fall due before the
        // last one scheduled.
        assertEquals(main.getLastScheduledTaskTime(), main.getNextScheduledTaskTime());
    }

    @Test
    public void bluetoothStateReachesUnity() {
        final BeaconService service = new BeaconService();
        // With the BLE feature set and the adapter enabled in setUp, all three checks hold, and
        // disabling the adapter turns only the last one false.
        shadowOf(unity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        assertTrue(service.IsBLEFeatured());
        assertTrue(service.IsBluetoothAvailable());
        assertTrue(service.IsBluetoothTurnedOn());
        bluetooth.setEnabled(false);
        assertFalse(service.IsBluetoothTurnedOn());

        service.Init(false);
        // Init registered a receiver that turns the four states into the reports 1, 5, 1 and 4,
        // and idle(0) delivers the broadcasts queued on the main looper.
        for (int state : new int[] { BluetoothAdapter.STATE_TURNING_ON, BluetoothAdapter.STATE_ON, BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF })
            unity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        idle(0);
        assertEquals(List.of("1", "5", "1", "4"), reports());

        // The user declines, then agrees, to turn Bluetooth on
        for (int result : new int[] { Activity.RESULT_CANCELED, Activity.RESULT_OK }) {
            // In each round, EnableBluetooth opens HelperActivity, which asks for
            // ACTION_REQUEST_ENABLE for a result and finishes once the result comes.
            service.EnableBluetooth();
            final Intent helper = shadowOf(unity).getNextStartedActivity();
            assertEquals(HelperActivity.class.getName(), helper.getComponent().getClassName());
            final HelperActivity dialog = Robolectric.buildActivity(HelperActivity.class, helper).create().get();
            final Intent request = shadowOf(dialog).getNextStartedActivityForResult().intent;
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
            shadowOf(dialog).receiveResult(request, result, null);
            assertTrue(dialog.isFinishing());
        }
        // Between them, the two answers add exactly one report, 3.
        assertEquals(List.of("1", "5", "1", "4", "3"), reports());
    }

    private static List<String> reports() {
        // Keeps only the state reports and takes the text between the first ( and the last
        // character, so ReportBluetoothStateChange(5) yields 5.
        return TestHost.unity().stream()
                .filter(message -> message.startsWith("IBeaconReceiver.ReportBluetoothStateChange("))
                .map(message -> message.substring(message.indexOf('(') + 1, message.length() - 1))
                .toList();
    }
}
