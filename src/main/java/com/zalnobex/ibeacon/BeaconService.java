/*
 * Runs a repeating Bluetooth LE scan for iBeacons and reports results and adapter state changes to
 * Unity. Init registers a state receiver and, on the UI thread, creates the Handler that drives
 * the loop. Each scanLeDevice call scans for SCAN_PERIOD; a posted runnable then stops the scan,
 * sends every beacon seen and schedules the next call after another SCAN_PERIOD. The scan callback
 * fills the beacons map keyed by device address, and the runnable drains and discards it each
 * cycle. Stop and Scan end or restart the loop by clearing the handler's queue.
 */
package com.zalnobex.ibeacon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import org.altbeacon.bluetooth.BluetoothCrashResolver;

import java.util.HashMap;
import java.util.Map;

public class BeaconService extends PluginBase {

    private boolean logging = false;
    private BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private boolean scanning;
    /**
     * A new map replaces this at each scan start and it is set to null after each report, so code
     * reading it must allow null.
     */
    private HashMap<String, Beacon> beacons = new HashMap<String, Beacon>();
    private BluetoothCrashResolver bluetoothCrashResolver;
    /**
     * Milliseconds, used both as the scan length and as the pause before the next scan, giving a
     * two-second cycle.
     */
    private final int SCAN_PERIOD = 1000;

    public void Init(boolean doLogging)
    {
        logging = doLogging;
        IntentFilter mIntentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        bluetoothCrashResolver = new BluetoothCrashResolver(getActivity().getApplicationContext());
        getActivity().registerReceiver(btStateChangeReceiver, mIntentFilter);

        runSafelyOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Created on the UI thread so every posted scan step runs there; Scan and Stop
                // rely on this field.
                handler = new Handler();
                scanLeDevice(true);
            }
        });

        if(logging == true)
        {
            Log.i(TAG, "Initialized BeaconService");
        }
    }

    public void Stop()
    {
        scanning = false;
        if (getBluetoothAdapter() != null)
        {
            getBluetoothAdapter().stopLeScan(leScanCallback);
            if (handler != null)
            {
                // Drops both the pending report runnable and any queued restart, which ends the
                // loop.
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void Scan()
    {
        // Runs after Init's runnable, which creates the handler, and replaces the running scan loop
        runSafelyOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing the queue first stops the old loop and the new one from both running.
                handler.removeCallbacksAndMessages(null);
                scanLeDevice(true);
            }
        });
    }

    public boolean IsBLEFeatured()
    {
        // The LE scanning APIs used here exist from API 18 on; older versions report no support.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            return getActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }
        return false;
    }

    public boolean IsBluetoothAvailable()
    {
        return getBluetoothAdapter() != null;
    }

    /**
     * Requires an adapter; check IsBluetoothAvailable first.
     */
    public boolean IsBluetoothTurnedOn()
    {
        return getBluetoothAdapter().isEnabled();
    }

    public void EnableBluetooth()
    {
        // HelperActivity reports its result through this static reference, so it must be set
        // before the activity starts.
        HelperActivity._receiver = this;
        getActivity().startActivity(new Intent(getActivity(), HelperActivity.class));
    }

    private void scanLeDevice(final boolean enable)
    {
        if (enable == true)
        {
            // runnable is executed after SCAN_PERIOD to send the beacons to Unity
            Runnable scanRunnable = new Runnable()
            {
                @Override
                public void run()
                {
                    scanning = false;
                    getBluetoothAdapter().stopLeScan(leScanCallback);
                    bluetoothCrashResolver.stop();
                    StringBuilder stringBuilder = new StringBuilder();
                    if (beacons != null)
                    {
                        if (!beacons.isEmpty())
                        {
                            // Each beacon becomes its toString record followed by ';', so two
                            // beacons give "rec1;rec2;". Nothing is sent when none were seen.
                            for (Map.Entry<String, Beacon> pair : beacons.entrySet())
                            {
                                stringBuilder.append(pair.getValue().toString());
                                stringBuilder.append(";");
                            }
                            UnitySendMessage("RangeBeacons", stringBuilder.toString());
                        }
                        else
                        {
                            Log.i(TAG, "No beacons found");
                        }
                    }
                    if (beacons != null)
                    {
                        beacons.clear();
                    }
                    // The next scan start creates a fresh map; until then a late callback
                    // recreates one itself.
                    beacons = null;
                    // schedule next scan
                    Runnable runnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            scanLeDevice(true);
                        }
                    };
                    handler.postDelayed(runnable, SCAN_PERIOD);
                }
            };

            // Posted before the scan starts, so the report step runs even when a scan is already
            // active. The failure branches below remove it again, which stops the loop.
            handler.postDelayed(scanRunnable, SCAN_PERIOD);
            // scan
            try
            {
                if (getBluetoothAdapter() != null)
                {
                    if (getBluetoothAdapter().isEnabled())
                    {
                        if (scanning == true)
                        {
                            Log.w(TAG,"Already scanning, no need to start another one");
                        }
                        else
                        {
                            scanning = true;
                            // A fresh map per scan window means each report lists only beacons
                            // heard in the last SCAN_PERIOD.
                            beacons = new HashMap<String, Beacon>();
                            getBluetoothAdapter().startLeScan(leScanCallback);
                            bluetoothCrashResolver.start();
                        }
                    }
                    else
                    {
                        Log.w(TAG, "BluetoothAdapter is disabled");
                        // With Bluetooth off, missing or failing, the queue is cleared and the
                        // loop stays stopped until Scan or Init starts it again.
                        handler.removeCallbacksAndMessages(null);
                    }
                }
                else
                {
                    Log.w(TAG, "Bluetoothadapter is null for some reason");
                    handler.removeCallbacksAndMessages(null);
                }
            }
            catch (Exception e)
            {
                Log.e(TAG, "Exceptions while starting to scan");
                e.printStackTrace();
                handler.removeCallbacksAndMessages(null);
            }
        }
    }

    private BluetoothAdapter getBluetoothAdapter()
    {
        BluetoothAdapter btAdapter;
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            btAdapter = null;
            Log.w(TAG,"Android SDK Version insufficient for Bluetooth Low Energy");
        }
        else
        {
            if (bluetoothAdapter == null)
            {
                final BluetoothManager bluetoothManager = (BluetoothManager) getActivity().getSystemService(Context.BLUETOOTH_SERVICE);
                // Looked up once and cached in the field on first use.
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
            btAdapter = bluetoothAdapter;
        }

        return btAdapter;
    }

    private final BluetoothAdapter.LeScanCallback leScanCallback = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
        {
            // The crash resolver is told about every device seen, beacon or not.
            bluetoothCrashResolver.notifyScannedDevice(device, leScanCallback);
            if(Beacon.IsBeaconData(scanRecord))
            {
                Beacon b = new Beacon(scanRecord,rssi);

                // The map is null between a report and the next scan start, so a callback landing
                // then recreates it.
                if (beacons == null)
                {
                    beacons = new HashMap<String, Beacon>();
                }
                // Keyed by device address, so repeated advertisements from one device in a window
                // keep only the latest reading.
                beacons.put(device.getAddress(),b);
            }
        }
    };

    private final BroadcastReceiver btStateChangeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED))
            {
                // A missing extra yields ERROR, which matches no case, so nothing is sent.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state)
                {
                    case BluetoothAdapter.STATE_OFF:
                        // Codes sent to Unity: off 4, on 5, and 1 for both transitional states;
                        // HelperActivity sends 3 after the user enables Bluetooth.
                        UnitySendMessage("ReportBluetoothStateChange", "4");
                        break;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        UnitySendMessage("ReportBluetoothStateChange", "1");
                        break;
                    case BluetoothAdapter.STATE_ON:
                        UnitySendMessage("ReportBluetoothStateChange", "5");
                        break;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        UnitySendMessage("ReportBluetoothStateChange", "1");
                        break;
                }
            }
        }
    };
}
