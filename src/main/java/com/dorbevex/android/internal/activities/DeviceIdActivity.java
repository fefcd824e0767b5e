package com.dorbevex.android.internal.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.norlenor.NorleNor;

/**
 * Opened from the norlenor.com/deviceId link: shows this device's id so it can be registered as a
 * test device.
 */
public class DeviceIdActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is this activity's only content, so OK and cancel both finish it; otherwise
        // the activity would stay open with nothing on screen.
        new AlertDialog.Builder(this)
                .setTitle("Fa Device ID")
                .setMessage(NorleNor.getDeviceId())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}
