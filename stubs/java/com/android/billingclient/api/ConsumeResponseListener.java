// Stand-in for Play Billing's ConsumeResponseListener (obfuscated method name a).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void a(BillingResult billingResult, String purchaseToken);
}
