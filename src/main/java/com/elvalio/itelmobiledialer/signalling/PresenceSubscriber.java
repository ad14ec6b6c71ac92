/*
 * Builds presence subscription requests from the contact list and resends them from a background
 * thread until each is removed. On start, run waits for the contact provider. If no numbers were
 * subscribed before, it queues every contact number. Otherwise it queues a "*" entry, then the
 * newly added numbers, then type-1 entries for numbers no longer in the contacts. Entries live in
 * a synchronized map sorted by an increasing key, so they are sent in the order queued.
 * addSubscription and removeSubscription change that map while sendPending repeatedly sends a copy
 * of it.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public final class PresenceSubscriber extends Thread {
	private volatile boolean running = false;
	private SipProvider owner;
	/**
	 * Maps each key to a SubscriptionEntry; the same key is passed to sendSubscribe and taken by
	 * removeSubscription.
	 */
	private SortedMap pending;
	private int nextKey;
	private ArrayList knownNumbers;

	public PresenceSubscriber(SipProvider sipProvider) {
		pending = Collections.synchronizedSortedMap(new TreeMap());
		owner = sipProvider;
		knownNumbers = owner.callHistory.getSubscribedNumbers();
	}

	/**
	 * Quotes each name and ends with the number in angle brackets, e.g. number 123 with names A
	 * and B gives "A","B"<123>.
	 */
	private static StringBuilder formatEntry(String number, List names) {
		Iterator iterator = names.iterator();
		StringBuilder builder = new StringBuilder();
		while(iterator.hasNext()) {
			String name = (String)iterator.next();
			if(builder.length() != 0) builder.append(",");
			builder.append("\"").append(name).append("\"");
		}
		builder.append("<").append(number).append(">");
		return builder;
	}

	// groups the numbers into subscription entries of limited length
	private void queueSubscriptions(Set numbers) {
		Iterator iterator = numbers.iterator();
		StringBuilder builder = new StringBuilder();
		StringBuilder entry = new StringBuilder();
		while(iterator.hasNext()) {
			String number = (String)iterator.next();
			entry = formatEntry(number, DialerService.contactProvider.get(number));
			// A new entry always goes into an empty builder, so one oversized entry still forms
			// its own group; otherwise a group closes once adding would reach 375 chars, e.g. 360
			// plus 20 gives 380 and starts a new group.
			if(builder.length() == 0 || builder.length() + entry.length() < 375) {
				builder.append(entry).append(";");
			} else {
				SubscriptionEntry subscriptionEntry = new SubscriptionEntry(this, 0, builder.toString());
				nextKey ++;
				pending.put(nextKey, subscriptionEntry);
				builder.setLength(0);
				builder.append(entry).append(";");
			}
		}
		if(builder.length() != 0) {
			SubscriptionEntry subscriptionEntry = new SubscriptionEntry(this, 0, builder.toString());
			nextKey ++;
			pending.put(nextKey, subscriptionEntry);
		}
	}
	private void sendPending() {
		// Each pass sends every non-empty entry 30 ms apart, then waits 3 s; entries are resent on
		// every pass until removed, and the loop ends once the provider is no longer registered.
		while(running && SipProvider.registered) {
			try {
				// Iterating a copy lets addSubscription and removeSubscription change the map
				// mid-pass without disturbing the iteration.
				TreeMap snapshot = new TreeMap(pending);
				Iterator iterator = snapshot.entrySet().iterator();
				while(iterator.hasNext()) {
					if(!running) break;
					Map.Entry entry = (Map.Entry) iterator.next();
					Integer key = (Integer) entry.getKey();
					SubscriptionEntry value = (SubscriptionEntry)entry.getValue();
					if(value.content.length() != 0) {
						owner.sendSubscribe(value.content, value.type, key.intValue());
						Thread.sleep(30);
						Log.i("devtag", "devtag: sending sub " + key);
					}
				}
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	public final synchronized void stopSending() {
		if(running) {
			running = false;
			this.interrupt();
			try {
				join();
				Log.d("MobileDialer", getName() + " exited successully.");
			} catch (InterruptedException e) {
				Log.e("devtag", e.getMessage());
			}
		}
	}

	final void removeSubscription(int key) {
		pending.remove(key);
		Log.i("devtag", "devtag: removing sub " + key);
	}
	final void addSubscription(int type, String content) {
		SubscriptionEntry subscriptionEntry = new SubscriptionEntry(this, type, content);
		// Pre-increment keeps keys unique and increasing, starting at 1.
		pending.put(++nextKey, subscriptionEntry);
		if(running) this.interrupt();
	}

	@Override
	public final void run() {
		running = true;
		while(DialerService.contactProvider == null) {
			try {
				synchronized(DialerService.sessionLock) {
					DialerService.sessionLock.wait(100);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		if(knownNumbers.size() == 0) {
			queueSubscriptions(DialerService.contactProvider.getNumbers());
		} else {
			ArrayList newNumbers = new ArrayList<>(DialerService.contactProvider.getNumbers());
			SubscriptionEntry subscriptionEntry = new SubscriptionEntry(this, 0, "*");
			nextKey ++;
			pending.put(nextKey, subscriptionEntry);
			newNumbers.removeAll(knownNumbers);
			queueSubscriptions(new HashSet(newNumbers));
			// Numbers subscribed before but no longer in the contacts each get a type-1 entry and
			// are forgotten by the call history.
			knownNumbers.removeAll(DialerService.contactProvider.getNumbers());
			int i =0;
			while (i < knownNumbers.size()) {
				String number = (String)knownNumbers.get(i);
				subscriptionEntry = new SubscriptionEntry(this, 1, number);
				nextKey ++;
				pending.put(nextKey, subscriptionEntry );
				owner.callHistory.forgetNumber(number);
				i ++;
			}
		}
		sendPending();
	}
}
