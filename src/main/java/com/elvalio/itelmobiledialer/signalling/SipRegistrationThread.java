/*
 * Refreshes SIP registration and publishes the current presence status in a loop until stopped.
 * Each pass first honours any delay set by setDelay, then blocks while paused, then refreshes with
 * the current interval and sleeps 2 or 30 seconds. stopRegistration clears running, interrupts and
 * joins.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.ims.PresenceStatusFragment;

public final class SipRegistrationThread extends Thread {
	private volatile int interval;
	private SipProvider owner;
	private boolean running = false;
	private volatile boolean paused = false;
	private int delay = 0;

	public SipRegistrationThread(SipProvider sipProvider) {
		super("SIPRegistration");
		owner = sipProvider;
		running = true;
	}

	public final synchronized void setDelay(int wait) {
		delay = wait;
		// Interrupting restarts the loop, so the new delay replaces a sleep already in progress.
		if(running) this.interrupt();
	}
	public final synchronized void stopRegistration() {
		if(running) {
			running = false;
			this.interrupt();
			try {
				this.join();
				Log.d("MobileDialer", getName() + " exited successully.");
			} catch (InterruptedException e) {
				Log.e("devtag", e.getMessage());
			}
		}
	}
	public final void pause() {
		paused = true;
	}

	@Override
	public final void run() {
		// Starts at 60 on each run; setInterval can change it later, and each refresh reads the
		// current value.
		interval = 60;
		long milis;
		while (running) {
			if (delay > 0)
				try {
					Thread.sleep(delay);
					delay = 0;
				} catch (InterruptedException e) {
					// delay is not cleared here, so after setDelay interrupts, the loop sleeps
					// again for the new value.
					continue;
				}
			// Pausing takes effect here only; wakeUp must notify to resume, unpause alone does not
			// release a waiting thread. Stopping ends the thread here without another refresh.
			if (this.paused) {
				synchronized (this) {
					try {
						while (this.paused && running) this.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if (!running) break;
			}
			try {
				// refresh slowly once registered and settled, quickly otherwise
				milis = !SipProvider.registered || (SipProvider.getStunInfo().IM
						&& !this.owner.presenceEnabled)
						|| this.owner.registerFailures != 0 ? 2000L
						: 30000;

				Log.i("devtag", "registration send sleeptime " + milis);
				this.owner.refreshRegistration(this.interval);
				this.owner.sendPresence(
						PresenceStatusFragment.presenceStatus,
						PresenceStatusFragment.presenceNote);
				// An interrupt here, from setDelay or stopRegistration, ends the wait early, and
				// the loop re-checks running.
				Thread.sleep(milis);
			}
			catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public final void setInterval(int value) {
		interval = value;
	}

	public final void wakeUp() {
		paused = false;
		synchronized (this) {
			this.notify();
		}
	}
	public final void unpause() {
		paused = false;
	}
}
