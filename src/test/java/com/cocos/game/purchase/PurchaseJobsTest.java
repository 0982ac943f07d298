/*
 * Drives the purchase bridge end to end against stub BillingClient, Tenjin and RevenueCat classes.
 * It covers price and subscription queries, purchase flows with consumption and acknowledgement,
 * listing of owned purchases, the store page, and analytics. The stub keeps its purchases and
 * token lists in static fields, so setUp clears them and the billing.catalog property before
 * starting the host, and tearDown clears the property again. Purchases the store should report as
 * paid are registered through paid(). Results are read from callbacks the host recorded, usually
 * the latest one.
 */
package com.cocos.game.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesAreCompletedBy;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import host.AppHost;

@RunWith(RobolectricTestRunner.class)
public class PurchaseJobsTest {
    /**
     * Product id prefix; it equals the package name expected in the subscriptions page URL.
     */
    private static final String P = "com.shikudo.focus.google.";
    private AppHost app;

    @Before
    public void setUp() {
        // These lists are static, so without clearing them a purchase or token from an earlier
        // test would leak into this one.
        BillingClient.testPurchases.clear();
        BillingClient.consumedTokens.clear();
        BillingClient.acknowledgedTokens.clear();
        System.clearProperty("billing.catalog");
        app = AppHost.start();
    }

    @After
    public void tearDown() {
        System.clearProperty("billing.catalog");
    }

    /**
     * Idles after the call so that asynchronous billing callbacks have fired before the caller
     * asserts, and passes on the call's direct return value.
     */
    private String run(String line) {
        String result = app.exec(line);
        app.idle();
        return result;
    }

    /**
     * Gives null when nothing has been recorded for the method.
     */
    private String last(String method) {
        List<String> list = app.callbacks(method);
        return list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /**
     * The random order id makes every token and signature distinct. purchaseState 1 marks the
     * purchase as paid, and adding it to testPurchases lets the stub store answer a flow for that
     * product with it.
     */
    private static Purchase paid(String product) throws Exception {
        String order = "GPA." + UUID.randomUUID();
        Purchase purchase = new Purchase(new JSONObject().put("orderId", order).put("productId", P + product)
                .put("purchaseToken", "token-" + order).put("purchaseState", 1).toString(), "sig-" + order);
        BillingClient.testPurchases.add(purchase);
        return purchase;
    }

    // "undefined" ids are dropped from the query.
    @Test
    public void billingConnectsAndInAppPricesFollowTheQuery() {
        // The billing connection is already up as soon as AppHost.start returns.
        assertTrue(PurchaseHelperWrapper.purchaseHelper.isServiceConnected());
        run("PurchaseHelperWrapper.queryDetailByProductIds(\"" + P + "coins100;undefined;" + P + "coins600\")");
        // Two real ids give two prices joined by ";" in query order.
        assertEquals("$0.99;$4.99", last("queryProductPriceSuccess"));
    }

    // The price;period per month, quarter, year, intro price periods, trial days in days and weeks.
    @Test
    public void subscriptionPricesPeriodsAndTrialDays() {
        run("PurchaseHelperWrapper.querySubsByProductIds(\"" + P + "superpass1m;" + P + "superpass1q;" + P + "superpass1y\")");
        assertEquals(P + "superpass1m;" + P + "superpass1q;" + P + "superpass1y", last("updateValidProductIds"));
        // Each product gives price;period. When an intro offer exists, the period becomes
        // period:introPeriod:introPrice, as in the quarter's "P3M:P3M:$5.99".
        assertEquals("4.99;P1M;11.99;P3M:P3M:$5.99;29.99;P1Y", last("queryProductPriceSuccess"));
        // One trial entry per product in query order; the quarter has no trial, so its slot is
        // empty.
        assertEquals("3;;7", run("PurchaseHelperWrapper.getSubsFreeTrialStr()"));
    }

    // Invalid products (price with 777, not in the store) become null; the first valid month/quarter
    // is kept, every valid year is joined; no complete id set gives empty valid ids.
    @Test
    public void invalidSubscriptionsTurnIntoNull() {
        run("PurchaseHelperWrapper.querySubsByProductIds(\"" + P + "superpass0m;" + P + "superpass1m;" + P + "gone1q;"
                + P + "superpass1y;" + P + "superpass2y\")");
        assertEquals("", last("updateValidProductIds"));
        // Traced in order: superpass0m gives null;null, superpass1m gives 4.99;P1M, gone1q gives
        // null;null, superpass1y gives 29.99;P1Y, and superpass2y gives 39.99;P1Y:P1Y:$19.99.
        assertEquals("4.99;P1M;null;null;29.99;P1Y;39.99;P1Y:P1Y:$19.99", last("queryProductPriceSuccess"));
        assertEquals("3;7;14", run("PurchaseHelperWrapper.getSubsFreeTrialStr()"));
        run("PurchaseHelperWrapper.querySubsByProductIds(\"" + P + "superpass0m;" + P + "superpass1q;" + P + "superpass2y\")");
        // With no valid month, the first pair is null;null and the quarter and year fill the rest.
        assertEquals("null;null;11.99;P3M:P3M:$5.99;39.99;P1Y:P1Y:$19.99", last("queryProductPriceSuccess"));
    }

    // Without product details the same query is answered from SKU details, which list trial days
    // only for products that have a trial.
    @Test
    public void freeTrialDetectPicksProductDetailsOverSkuDetails() throws Exception {
        assertEquals("true", run("PurchaseHelperWrapper.isSupportFreeTrialDetect()"));
        // Copies the stub catalog without its "features" entry and points billing.catalog at the
        // copy, which turns free-trial detection off for the following calls.
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(new File("stubs/data/billing_catalog.json").toPath())));
        catalog.remove("features");
        File file = File.createTempFile("catalog", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), catalog.toString().getBytes());
        System.setProperty("billing.catalog", file.getPath());
        assertEquals("false", run("PurchaseHelperWrapper.isSupportFreeTrialDetect()"));
        run("PurchaseHelperWrapper.querySubsByProductIds(\"" + P + "superpass1m;" + P + "superpass1q;" + P + "superpass1y\")");
        assertEquals("4.99;P1M;11.99;P3M:P3M:$5.99;29.99;P1Y", last("queryProductPriceSuccess"));
        assertEquals("3;7", run("PurchaseHelperWrapper.getSubsFreeTrialStr()"));
        // The purchase flow still works on this path; with no paid purchase registered, it ends in
        // a single cancel.
        run("PurchaseHelperWrapper.showSubsPurchase(\"" + P + "superpass1m\", \"\")");
        assertEquals(1, app.callbacks("onPurchasesCancel").size());
    }

    // The store answers unpaid.
    @Test
    public void purchaseFlowsEndCancelled() {
        // No paid() is registered here, so each flow ends in its own cancel.
        run("PurchaseHelperWrapper.showNativePurchase(\"" + P + "coins100\")");
        run("PurchaseHelperWrapper.showSubsPurchase(\"" + P + "superpass1y\", \"\")");
        assertEquals(2, app.callbacks("onPurchasesCancel").size());
        assertTrue(app.callbacks("onPurchasesSuccess").isEmpty());
    }

    // A paid purchase (test only) succeeds, is consumed (and a subscription acknowledged); its twin
    // within 600 ms is ignored; another order in that time is not.
    @Test
    public void paidPurchaseSucceedsOnceAndIsFinished() throws Exception {
        Purchase coins = paid("coins100");
        // Called directly, without idling between the calls, so the second request falls inside
        // the duplicate window before the first has finished.
        PurchaseHelperWrapper.showNativePurchase(P + "coins100");
        PurchaseHelperWrapper.showNativePurchase(P + "coins100");
        app.idle();
        assertEquals(List.of(coins.b()), app.callbacks("onPurchasesSuccess"));
        assertEquals(List.of(coins.f()), BillingClient.consumedTokens);
        // The in-app product is consumed but never acknowledged.
        assertTrue(BillingClient.acknowledgedTokens.isEmpty());
        Purchase pass = paid("superpass1m");
        PurchaseHelperWrapper.showSubsPurchase(P + "superpass1m", "");
        app.idle();
        assertEquals(List.of(coins.b(), pass.b()), app.callbacks("onPurchasesSuccess"));
        // The subscription is acknowledged and also consumed.
        assertEquals(List.of(pass.f()), BillingClient.acknowledgedTokens);
        assertTrue(BillingClient.consumedTokens.contains(pass.f()));
    }

    // Owned purchases are listed, except those named in needConsumeProducts, which are consumed.
    @Test
    public void ownedPurchasesListedOrConsumed() throws Exception {
        Purchase coins = paid("coins600");
        Purchase pass = paid("superpass1y");
        run("PurchaseHelperWrapper.queryFinishedPurchases()");
        // The owned purchases arrive as separate responses: the first carries the in-app product
        // and the latest carries the subscription.
        assertEquals(coins.b(), new JSONObject(app.callbacks("onQueryPurchasesResponse").get(0)).getString(P + "coins600"));
        assertEquals(pass.b(), new JSONObject(last("onQueryPurchasesResponse")).getString(P + "superpass1y"));
        // Only the entry whose value matches the stored purchase is consumed. The subscription is
        // mapped to another value, so it stays owned and appears again in a third response.
        PurchaseHelperWrapper.consumeOwnedPurchase(new JSONObject().put(P + "coins600", coins.b())
                .put(P + "superpass1y", "another order").toString());
        app.idle();
        assertEquals(List.of(coins.f()), BillingClient.consumedTokens);
        assertEquals(3, app.callbacks("onQueryPurchasesResponse").size());
        assertEquals(pass.b(), new JSONObject(last("onQueryPurchasesResponse")).getString(P + "superpass1y"));
    }

    @Test
    public void manageSubscriptionOpensStorePage() {
        run("PurchaseHelperWrapper.manageSubscription()");
        Intent intent = null;
        // Drains every started activity and keeps the last ACTION_VIEW intent, since other intents
        // may have been started before it.
        for (Intent next; (next = shadowOf(app.activity()).getNextStartedActivity()) != null; ) {
            intent = Intent.ACTION_VIEW.equals(next.getAction()) ? next : intent;
        }
        assertEquals("https://play.google.com/store/account/subscriptions?package=com.shikudo.focus.google",
                intent.getDataString());
    }

    // No transaction without a stored signature; a successful purchase stores it.
    @Test
    public void purchaseEventReachesTenjinOnceSignatureStored() throws Exception {
        String id = run("PurchaseHelperWrapper.getTenjinAnalyticsId()");
        assertNotNull(id);
        // The analytics id stays the same across calls.
        assertEquals(id, run("PurchaseHelperWrapper.getTenjinAnalyticsId()"));
        List<String> events = PurchaseHelperWrapper.tenjinSDK.events;
        assertTrue(events.get(0).startsWith("connect"));
        run("PurchaseHelperWrapper.sendPurchaseEvent(\"" + P + "coins100\", \"GPA.1\", 0.99, \"USD\")");
        // No signature has been stored before a purchase, so nothing is recorded as a transaction.
        assertFalse(events.toString().contains("transaction"));
        Purchase coins = paid("coins100");
        run("PurchaseHelperWrapper.showNativePurchase(\"" + P + "coins100\")");
        run("PurchaseHelperWrapper.sendPurchaseEvent(\"" + P + "coins100\", \"GPA.1\", 0.99, \"USD\")");
        // The \d* allows extra digits when the double price is formatted, and the signature must
        // be the one stored by the purchase just made.
        assertTrue(events.get(events.size() - 1).matches("transaction " + P + "coins100 USD x1 0\\.99\\d* order=GPA\\.1 signature=" + coins.g()));
    }

    @Test
    public void revenueCatConfiguredAtStartAndTakesAttributes() {
        Purchases purchases = Purchases.getSharedInstance();
        // All of these are set at host start: purchases are completed by the app, device
        // identifiers are collected, and the Firebase and Tenjin ids are filled in.
        assertEquals(PurchasesAreCompletedBy.MY_APP, purchases.purchasesAreCompletedBy);
        assertTrue(purchases.collectingDeviceIdentifiers);
        assertNotNull(purchases.firebaseAppInstanceID);
        assertEquals(PurchaseHelperWrapper.getTenjinAnalyticsId(), purchases.tenjinAnalyticsInstallationID);
        run("MyRevenueCatSdk.setAttributes(\"plan\", \"yearly\")");
        // setAttributes writes into the shared instance's attribute map.
        assertEquals("yearly", Purchases.getSharedInstance().attributes.get("plan"));
    }
}
