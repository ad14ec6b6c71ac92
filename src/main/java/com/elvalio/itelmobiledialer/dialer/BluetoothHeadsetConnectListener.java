/*
 * Receives the headset profile proxy, counts the connected headsets, and then either routes call
 * audio to Bluetooth or opens the system Bluetooth settings. It writes the proxy, the headset
 * count and the pending flag into fields of the call activity, so the activity reads those fields
 * only after this callback has run.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.List;

final class BluetoothHeadsetConnectListener implements BluetoothProfile.ServiceListener
{
	/**
	 * Call activity whose fields this listener writes and whose commands it sends.
	 */
	final CallFrameGUIActivity activity;

	BluetoothHeadsetConnectListener(CallFrameGUIActivity callFrameGUIActivity)
	{
		super();
		activity = callFrameGUIActivity;
	}

    @Override
    public void onServiceConnected(int profile,
            BluetoothProfile proxy)
    {
        if(profile == BluetoothProfile.HEADSET)
        {
            activity.headset = (BluetoothHeadset) proxy;

            Log.d("devtag", "Enters in is checked");
            List<BluetoothDevice> mDevices = activity.headset
                    .getConnectedDevices();
            // The proxy is handed back to the adapter as soon as the device list is read, and only
            // that local list is used afterwards.
            activity.bluetoothAdapter.closeProfileProxy(
                    BluetoothProfile.HEADSET, activity.headset);
            Log.d("devtag", "Connected headset count : " + mDevices.size());

            // Stores the device count, so it is 0 with no headset and can be above 1 with
            // several.
            activity.connectedHeadsetCount = mDevices.size();
            Log.d("devtag", "Connected headset count var: " + activity.connectedHeadsetCount);

            // Exactly one headset starts Bluetooth audio at once. Zero, or two or more, leaves the
            // choice to the user in the Bluetooth settings screen.
            if(activity.connectedHeadsetCount == 1)
            {
                Toast.makeText(activity, activity.getString(R.string.bluetooth_on),
                        Toast.LENGTH_SHORT).show();
                activity.sendCommand("from_call", "start_bluetooth");
            } else
            {
                // Records that Bluetooth was requested but not started, because the user was sent
                // to settings.
                activity.bluetoothPending = true;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                activity.startActivity(intent);

            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile)
    {
        if(profile == BluetoothProfile.HEADSET)
        {
            activity.headset = null;
        }
    }
}
