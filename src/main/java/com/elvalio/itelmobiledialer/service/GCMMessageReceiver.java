package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.CallLogger;

public class GCMMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String type = intent.getStringExtra("type");
            String callerNumber = intent.getStringExtra("number");
            String srcNumber = intent.getStringExtra("message");

            intent.getStringExtra("callerid");

            Log.d("debug", "received message action " + type + " " + callerNumber + " " + srcNumber);
            // Only type "1" triggers a notification; a missing type triggers none.
            if ("1".equals(type)) {
                CallLogger numNot = CallLogger.getInstance(context);
                numNot.showNotification(callerNumber, srcNumber);
            }
        }
    }
}
