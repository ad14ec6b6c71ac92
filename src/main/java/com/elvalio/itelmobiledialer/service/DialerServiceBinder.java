/*
 * Binds a context to DialerService and lets callers block until the connection arrives. bind
 * requests the binding, DialerServiceConnection fills service and notifies lock, and getService
 * waits on that lock. The volatile fields are written from the connection callbacks and read by
 * the waiting thread.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.util.Log;

public final class DialerServiceBinder
{
	// variables
	volatile DialerService service = null;
	volatile boolean bound = false;
	private Context context = null;
	Object lock = new Object(); // for lock & notify
	private ServiceConnection connection = new DialerServiceConnection(this);

	// constructor
	public DialerServiceBinder(Context context) {this.context = context;}

	// methods
	public final DialerServiceBinder bind()
	{
        if (!bound)
        {
            Log.d("DialerServiceBinder", "Requested for binding service");
            context.bindService(new Intent(context, DialerService.class), connection, Context.BIND_AUTO_CREATE);
            // bound becomes true at request time, before onServiceConnected has run, so getService
            // may still find service null and has to wait.
            bound = true;
            Log.d("DialerServiceBinder", "Requested for binding service");
        }
	    return this;
	}

	public final void unbind()
	{
		if (bound)
		{
			context.unbindService(connection);
			bound = false;
			Log.d("DialerServiceBinder", "Service unbinded");
		}
	}

	public final DialerService getService()
    {
        if (bound)
        {
            Log.d("DialerServiceBinder", "Get bounded service");
            // Waits at most 20 rounds of up to one second each, so about twenty seconds in all; a
            // notify from onServiceConnected ends the current wait early.
            int attempt = 0;
            while (true) {
                if (service != null)
                {
                    Log.d("DialerServiceBinder", "Returning service object");
                    break;
                }
                Log.d("DialerServiceBinder", "Service not yet connected");

                // now make service caller thread wait for service initialization
                synchronized (lock) {
                    try {
                        lock.wait(1000); // wait for service to connect
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // After the twentieth empty round the loop gives up, and the null service is
                // returned.
                if (++attempt == 20) break;
            }
        }
        else
            return null;
        // Null here means the connection did not arrive in time; an unbound binder returns null
        // without waiting.
        return service;
	}
}
