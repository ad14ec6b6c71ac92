package com.elvalio.itelmobiledialer.service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

public final class GcmRegistrar
{
	// variables
	Context context;
	
	// constructor
	public GcmRegistrar(Context context) {this.context = context;}
	
	// methods
	public final void register()
	{
		int deviceLevel = Build.VERSION.SDK_INT;
		Log.d("debug", "device level "+deviceLevel);
		
		// find any google account
		if (deviceLevel <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) // devices at API level 15 or lower need a google account
		{
			boolean hasAccount = false;
			AccountManager manager = AccountManager.get(context);
			// Any Google account is enough; it just needs to exist.
			Account[] accounts = manager.getAccountsByType("com.google");
			if (accounts.length > 0) hasAccount = true;
			if (!hasAccount)
			{
				Toast.makeText(context, "You need to log in to your google account", Toast.LENGTH_LONG).show();
				return; // quit if no google account
			}
		}
		
		// process gcm registration
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			new GcmRegistrationTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		else
		{
			new GcmRegistrationTask(this).execute();
		}
	}
}
