// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (obfuscated method name a).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void a(BillingResult billingResult);
}
