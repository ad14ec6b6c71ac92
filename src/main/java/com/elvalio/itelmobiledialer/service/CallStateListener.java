/*
 * Follows the phone's native call state for the dialer service and keeps the shared static
 * nativeCallActive flag current. When a native call goes off hook while the signalling call is in
 * the _200_OK state, it stops the dialogue and shows a toast.
 */
package com.elvalio.itelmobiledialer.service;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.mobiledialer.our_call.our_call.R;

final class CallStateListener extends PhoneStateListener
{
	final DialerService service;
	
	CallStateListener(DialerService aDialerService)
	{
		service = aDialerService;
	}
	
	public final void onCallStateChanged(int state, String incomingNumber)
	{
		super.onCallStateChanged(state, incomingNumber);
		// nativeCallActive is true whenever a native call is ringing or off hook.
		if (state == TelephonyManager.CALL_STATE_IDLE) // no native call active
		{
			DialerService.nativeCallActive = false;
		}
		else
		{
			DialerService.nativeCallActive = true;
		}
		
		// Only an established call (_200_OK) is cut when the native line is picked up; a ringing
		// native call or a call in any other state is left alone.
		if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && (service.sipClient != null) && (service.sipClient.callState == CallState._200_OK)) 
		{
			service.stopDialogue();
			String toastMessage = service.getString(R.string.app_name) + " call disconnected";
			Toast.makeText(DialerService.instance.getApplicationContext(), toastMessage, Toast.LENGTH_LONG).show();
        }
	}
}
