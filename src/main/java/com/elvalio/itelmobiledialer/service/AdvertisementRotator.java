/*
 * Cycles the operator website text through the advertisement list while advertising is on. Each
 * step pushes the current entry to the service and to the dial pad by local broadcast, then
 * reposts itself on the service handler.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

final class AdvertisementRotator
  implements Runnable
{
  final DialerService service;
  
  AdvertisementRotator(DialerService aDialerService)
  {
    this.service = aDialerService;
  }
  
  public final void run()
  {
    if (service.advertising)
    {
      // The index wraps around the list: with three texts and index 2, the next index is (2 + 1) %
      // 3 = 0.
      service.advertIndex = ((service.advertIndex + 1) % service.stunInfo.advertisementTexts.size());
      service.setOperatorWebsite((String)service.stunInfo.advertisementTexts.get(service.advertIndex));
      Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
      intent.putExtra("com.elvalio.itelmobiledialer.message.update_operator_website", (String)service.stunInfo.advertisementTexts.get(service.advertIndex));
      LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
      // Reposting advertRunnable keeps the cycle going; once advertising is false nothing is
      // reposted, so rotation stops at the current text.
      service.handler.postDelayed(service.advertRunnable, service.stunInfo.ADVERTISEMENT_DELAY);
    }
  }
}
