/*
 * Watches the contacts provider and, while IM is allowed (no stunInfo yet, or its IM flag set) and
 * the SIP client is registered, posts a ContactSyncRunnable to the service's background handler.
 * It is built without a Handler, so onChange runs on whichever thread delivers the notification.
 * It throttles syncs through lastChangeTime and lastSyncTime, which it keeps on DialerService.
 */
package com.elvalio.itelmobiledialer.service;

import android.database.ContentObserver;

import com.elvalio.itelmobiledialer.signalling.SipProvider;

final class ContactsObserver extends ContentObserver {
    final DialerService service;

    ContactsObserver(DialerService service) {
        super(null);
        this.service = service;
    }

    @Override
    public final boolean deliverSelfNotifications() {
        return true;
    }

    @Override
    public final void onChange(boolean selfChange) {
        super.onChange(selfChange);

        if (service.stunInfo == null || service.stunInfo.IM) {
            if (service.sipClient != null && SipProvider.registered) {
                service.lastChangeTime = System.currentTimeMillis();
                // A change within syncIntervalMs of the last sync is dropped, not deferred: with
                // 2000 ms, a change 1500 ms after a sync starts no sync and none is retried later.
                if ((service.lastChangeTime - service.lastSyncTime) > service.syncIntervalMs) {
                    service.handler.post(new ContactSyncRunnable(this));
                    service.lastSyncTime = System.currentTimeMillis();
                }
            }
        }
    }
}
