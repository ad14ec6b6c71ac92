package com.elvalio.itelmobiledialer.service;

import com.elvalio.itelmobiledialer.util.ContactInfo;

import java.util.ArrayList;

/**
 * Runs on the service handler thread and diffs the phone's contacts against the stored list to
 * send presence updates.
 */
final class ContactSyncRunnable implements Runnable {
    final ContactsObserver observer;

    ContactSyncRunnable(ContactsObserver observer) {
        this.observer = observer;
    }

    @Override
    public final void run() {
        ArrayList<String> phoneNumbers = new ArrayList<String>(ContactInfo.getNumbers(DialerService.instance));

        ArrayList<String> storedNumbers = new ArrayList<String>(DialerService.contactProvider.getNumbers());
        // storedNumbers keeps numbers in the store missing from the phone's contacts; those that are
        // IM contacts get presence 1 and are removed from the IM list.
        storedNumbers.removeAll(phoneNumbers);
        if (storedNumbers.size() > 0) {
            for (int i = 0; i < storedNumbers.size(); i++) {
                if (observer.service.messageStore.isImContact(storedNumbers.get(i))) {
                    observer.service.sipClient.notifyPresence(storedNumbers.get(i), 1);
                    observer.service.messageStore.removeImContact(storedNumbers.get(i));
                }
            }
        }

        // phoneNumbers keeps phone numbers absent from the store; each gets presence 0.
        phoneNumbers.removeAll(DialerService.contactProvider.getNumbers());
        if (phoneNumbers.size() > 0) {
            for (int i = 0; i < phoneNumbers.size(); i++) {
                observer.service.sipClient.notifyPresence(phoneNumbers.get(i), 0);
            }
        }

        // Refreshes the cached number list after diffing so the next run compares against current
        // contacts.
        DialerService.contactNumbers = ContactInfo.getNumbers(DialerService.instance);
        observer.service.messageStore.reloadContacts();
    }
}
