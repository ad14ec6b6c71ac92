/*
 * Broadcast receiver that passes one of two update messages to the invite screen: a balance string
 * or a registration flag. The balance key is checked first, so an intent that carries both keys
 * updates only the balance.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

final class BalanceReceiver extends BroadcastReceiver {
    final InviteFriendsActivity activity;

    BalanceReceiver(InviteFriendsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // Null intents and intents without extras are ignored.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_balance")) {
                    activity.updateBalance(extras.getString("com.elvalio.itelmobiledialer.message.update_balance"));
                }
                else if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_registration_image")) {
                    activity.updateRegistrationImage(extras.getBoolean("com.elvalio.itelmobiledialer.message.update_registration_image"));
                }
            }
        }
    }
}
