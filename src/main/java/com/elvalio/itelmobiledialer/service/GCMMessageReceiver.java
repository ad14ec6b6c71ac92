/*
 * Handles push intents whose action is "com.google.android.c2dm.intent.RECEIVE", reading their
 * type, number and message extras. For type "1" it shows a message notification through the shared
 * MessageNotifier, and it ignores other actions and types.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.MessageNotifier;

public class GCMMessageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            String type = intent.getStringExtra("type");
            String callerNumber = intent.getStringExtra("number");
            String message = intent.getStringExtra("message");

            // The number and message text are written to the debug log.
            Log.d("debug", "received message action " + type + " " + callerNumber + " " + message);
            // Only type "1" triggers a notification; a missing type triggers none.
            if ("1".equals(type)) {
                MessageNotifier notifier = MessageNotifier.getInstance(context);
                notifier.showNotification(callerNumber, message);
            }
        }
    }
}
