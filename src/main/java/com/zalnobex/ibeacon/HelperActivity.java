/*
 * Shows the system request to enable Bluetooth. If the user accepts, it tells Unity through the
 * BeaconService stored in _receiver, then closes.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class HelperActivity extends Activity {

    public static final int START_BLUETOOTH_DIALOG = 114;
    public static BeaconService _receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        Log.i("Helper", "Helping");
        Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        startActivityForResult(enableIntent, START_BLUETOOTH_DIALOG);
    }

    @Override
    protected void onActivityResult(final int requestCode,final int resultCode,final Intent data) {
        if(requestCode==START_BLUETOOTH_DIALOG)
        {
            if(resultCode==RESULT_OK)
            {
                _receiver.UnitySendMessage("ReportBluetoothStateChange", "3");
            }
        }
        // Finishes on any result, including a refusal or an unrelated request code, so the helper
        // closes either way.
        finish();
    }
}
