package com.elvalio.itelmobiledialer.service;

import android.content.Context;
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
		// pendingFlag is true whenever a native call is ringing or off hook.
		if (state == TelephonyManager.CALL_STATE_IDLE) // no native call active
		{
			DialerService.pendingFlag = false;
		}
		else
		{
			DialerService.pendingFlag = true;
		}
		
		// A native call going off hook while this app's call is established (200 OK) ends this
		// app's call.
		if ((state == TelephonyManager.CALL_STATE_OFFHOOK) && (service.sipClient != null) && (service.sipClient.callState == CallState._200_OK)) 
		{
			service.stopDialogue();
			CharSequence toastMessage = new StringBuilder(String.valueOf(service.getString(R.string.app_name))).append(" call disconnected").toString();
			// Toast takes LENGTH_SHORT or LENGTH_LONG, not a millisecond duration.
			int toastDuration = Toast.LENGTH_LONG;
			Context context = DialerService.instance.getApplicationContext();
			Toast.makeText(context, toastMessage, toastDuration).show();
        }
	}
}
