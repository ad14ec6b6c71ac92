/*
 * Handles the headset proxy when the Bluetooth button is toggled during a call, turning Bluetooth
 * audio on or off based on how many headsets are connected. Unlike the connect listener it never
 * opens settings: any count other than one sends stop_bluetooth and unchecks the button.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.util.Log;
import android.widget.Toast;

import com.elvalio.mobiledialer.our_call.our_call.R;

import java.util.List;

final class BluetoothHeadsetToggleListener implements BluetoothProfile.ServiceListener
{
	final CallFrameGUIActivity activity;

	BluetoothHeadsetToggleListener(CallFrameGUIActivity callFrameGUIActivity)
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

            Log.d("devtag", "Enters");
            List<BluetoothDevice> mDevices = activity.headset
                    .getConnectedDevices();
            // The proxy is released right after reading the device list, and only the local list
            // is used after this.
            activity.bluetoothAdapter.closeProfileProxy(
                    BluetoothProfile.HEADSET, activity.headset);
            
            Log.d("devtag", "Connected headset count : " + mDevices.size());
            
            activity.connectedHeadsetCount = mDevices.size();
            // One headset starts Bluetooth audio. Zero, or two and more, is treated as no usable
            // device.
            if(activity.connectedHeadsetCount == 1)
            {
                Toast.makeText(activity, activity.getString(R.string.bluetooth_on),
                        Toast.LENGTH_LONG).show();
                activity.sendCommand("from_call", "start_bluetooth");
            } else
            {
                Toast.makeText(activity, activity.getString(R.string.no_device_connected),
                        Toast.LENGTH_LONG).show();
                activity.sendCommand("from_call", "stop_bluetooth");
                // Unchecks the button so it does not show Bluetooth as on after stop_bluetooth has
                // been sent.
                activity.bluetoothButton.setChecked(false);
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile)
    {
        // Drops the stored proxy once the headset service goes away.
        if(profile == BluetoothProfile.HEADSET)
            activity.headset = null;
    }
}
