/*
 * Holds the SubscriptionManager for API 24 and above by passing it to SubscriptionHolder and adds
 * nothing else.
 */
package com.beltarex.gsmlib.cellinfo;

import android.telephony.SubscriptionManager;

public class Api24Subscriptions extends SubscriptionHolder {
  public Api24Subscriptions(final SubscriptionManager subscriptionManager) {
    super(subscriptionManager);
  }
}
