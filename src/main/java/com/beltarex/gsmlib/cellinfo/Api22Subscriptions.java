/*
 * Holds the SubscriptionManager for API 22 and 23 by passing it to SubscriptionHolder and adds
 * nothing else.
 */
package com.beltarex.gsmlib.cellinfo;

import android.telephony.SubscriptionManager;

public class Api22Subscriptions extends SubscriptionHolder {
  public Api22Subscriptions(final SubscriptionManager subscriptionManager) {
    super(subscriptionManager);
  }
}
