/*
 * Launch activity that stores default account settings on first run, starts DialerService and
 * shows the splash layout. It listens for local "splash_intent" broadcasts through SplashReceiver,
 * which is registered in onCreate and unregistered in onDestroy. postSplashTask posts the
 * SplashDialogRunnable that onCreate builds last. onCreateDialog builds the operator code dialog
 * for code 100.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.widget.EditText;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ActivityHelper;
import com.elvalio.mobiledialer.our_call.our_call.R;

public class SplashScreen extends Activity {

    BroadcastReceiver splashReceiver = new SplashReceiver(this);
    Handler handler = new Handler();
    SharedPreferences preferences;
    SplashLaunchRunnable launchRunnable = new SplashLaunchRunnable(this);
    private SplashDialogRunnable splashTask;

    /**
     * Asks for a SIP provider restart through a local broadcast on the dialer intent action. The
     * method is synchronized on the activity, so callers send one at a time.
     */
    final synchronized void sendRestartBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Must be called after onCreate, which builds splashTask.
     */
    public final void postSplashTask() {
        handler.post(splashTask);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The built-in account is written before the service starts, so DialerService can read it
        // from this preference file; only when no operator code is saved yet, so a code or
        // account the user saved stays.
        preferences = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        String opCode = "81725";
        // commit writes synchronously, so the values are stored before startService below.
        if (!preferences.contains("op_code"))
            preferences.edit().putString("op_code", opCode).putString("username", "8801000000000")
                    .putString("password", "YOUR_PASSWORD").commit();

        startService(new Intent(this, DialerService.class));

        setContentView(R.layout.splash);

        LocalBroadcastManager.getInstance(this).registerReceiver(splashReceiver, new IntentFilter("splash_intent"));

        splashTask = new SplashDialogRunnable(this);
    }

    @Override
    protected Dialog onCreateDialog(int code) {
        AlertDialog dialog = null;
        // Any other code returns null.
        switch (code) {
            case 100:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.icon).setTitle(R.string.operator_code);
                EditText editText = new EditText(this);
                editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                editText.setHint(R.string.operator_code_hint);
                builder.setPositiveButton(android.R.string.ok, new SplashOpCodeClickListener(this, editText));
                builder.setOnCancelListener(new SplashCancelListener(this));
                dialog = builder.create();
                int margin = 10;
                // The numeric field is attached after create, with 10 pixels of spacing on each
                // side.
                dialog.setView(editText, margin, margin, margin, margin);
                break;
        }
        return dialog;
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(splashReceiver);
        super.onDestroy();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        ActivityHelper.onActivityLeave();
    }
}
