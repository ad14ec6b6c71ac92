/*
 * Carries a destination number to the service's handler, where run asks the SIP client to send an
 * info request for it.
 */
package com.elvalio.itelmobiledialer.service;

final class RateRequestRunnable implements Runnable {
    final DialerService service;
    private final String number;

    RateRequestRunnable(DialerService service, String number) {
        this.service = service;
        this.number = number;
    }

    @Override
    public final void run() {
        service.sipClient.sendInfo(number);
    }
}
