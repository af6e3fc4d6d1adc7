/*
 * Holds the API 21 SubscriptionManager by passing it to SubscriptionHolder and adds nothing else.
 */
package com.beltarex.gsmlib.cellinfo;

import android.telephony.SubscriptionManager;

public class Api21Subscriptions extends SubscriptionHolder {
  public Api21Subscriptions(SubscriptionManager subscriptionManager) {
    super(subscriptionManager);
  }
}
