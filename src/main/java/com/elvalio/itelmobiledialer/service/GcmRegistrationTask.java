/*
 * Fetches a cloud messaging registration id on a worker thread and, back on the main thread, saves
 * it in the private "MobileDialer" preferences under gcm_registration_id.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public final class GcmRegistrationTask extends AsyncTask
{
	// variables
	final GcmRegistrar registrar;
	
	// constructor
	public GcmRegistrationTask(GcmRegistrar registrar) {this.registrar = registrar;}
	
	// methods
	private String fetchRegistrationId()
	{
		String gcmRegistrationId = "";
		try
		{
			// If register throws IOException, the initial value is returned and saved, replacing
			// any id stored before.
			gcmRegistrationId = GoogleCloudMessaging.getInstance(registrar.context).register("YOUR_GCM_SENDER_ID");
		}
		catch (IOException e) {e.printStackTrace();}
		
		return gcmRegistrationId;
	}
	
	protected final Object doInBackground(Object... params) {return fetchRegistrationId();}
	protected final void onPostExecute(Object result)
	{
		String gcmRegistrationId = (String) result;
		// commit writes the preference synchronously, so this step blocks the main thread until
		// the write finishes.
		registrar.context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("gcm_registration_id", gcmRegistrationId).commit();
	}
}
