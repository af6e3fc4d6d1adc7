package com.beltarex.gsmlib.cellinfo;

import android.telephony.SubscriptionManager;

/**
 * Holds the SubscriptionManager for an API level.
 */
abstract class SubscriptionHolder {
  /**
   * Shared by every subclass. SubscriptionHolderFactory picks one holder per API range.
   */
  final SubscriptionManager subscriptionManager;

  SubscriptionHolder(SubscriptionManager subscriptionManager) {
    this.subscriptionManager = subscriptionManager;
  }
}
