// Stand-in for RevenueCat's PurchasesAreCompletedBy.
package com.revenuecat.purchases;

public enum PurchasesAreCompletedBy { MY_APP }
