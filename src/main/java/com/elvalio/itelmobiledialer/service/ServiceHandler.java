/*
 * Runs requests from other threads on the given looper by calling into the static
 * DialerService.instance, choosing the action from msg.what. For codes 1, 2, 3, 13 and 14, msg.obj
 * must be a String.
 */
package com.elvalio.itelmobiledialer.service;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

final class ServiceHandler extends Handler {
    public ServiceHandler (Looper looper) {
        super(looper);
    }

    public final void handleMessage (Message msg) {
        switch (msg.what) {
            case 1:
                DialerService.instance.showToast((String) msg.obj);
                break;
            case 2:
                DialerService.instance.broadcastInfo((String) msg.obj);
                break;
            case 3:
                DialerService.instance.broadcastStatus((String) msg.obj);
                break;
            case 10:
                DialerService.instance.stopDialogue();
                break;
            case 12:
                // Code 12 is accepted and ignored; codes not listed fall through to the base
                // handler.
                break;
            case 11:
                DialerService.instance.notifyCallEnd();
                break;
            case 7:
                // Code 7 stops the service, and it is the only case that checks for a live
                // instance first.
                if (DialerService.instance != null) {
                    DialerService.instance.stopSelf();
                    Log.i("MobileDialer", "service stopped");
                }
                break;
            case 13:
            case 14:
                // Codes 13 and 14 share one cast: 13 starts an outgoing call and 14 a call-through
                // with the same string.
                String origin = (String) msg.obj;
                if (msg.what == 13)
                    DialerService.instance.startOutgoingCall(origin);
                else
                    DialerService.instance.startCallThrough(origin);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
