/*
 * Connects the game's script layer to the billing client through a PurchaseHelper, and uses Tenjin
 * to report purchases. Public static methods start product queries, purchase flows and
 * consumption. init registers the listener built by getPurchaseHelperListener, which receives the
 * helper's callbacks. That listener reduces the results to ";"-joined strings or JSON and sends
 * them back through Utils.InfoToJs under event names such as queryProductPriceSuccess and
 * onPurchasesSuccess. All state is static and shared across calls: the helper and Tenjin
 * instances, the purchases the game asked to consume, the trial days from the last subscription
 * query, and the last order seen. init must run before the other purchase calls, and Tenjin events
 * are dropped until onResume has created tenjinSDK.
 */
package com.cocos.game.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.K_2;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.cocos.game.LogUtil;
import com.cocos.game.Utils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tenjin.android.TenjinSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PurchaseHelperWrapper {


    /**
     * Product ids containing this substring get an acknowledge request before the consume call in
     * consumePurchaseDetail.
     */
    private static final String SKU_SUPERPASS = "superpass";
    private static String TAG = "PurchaseHelperWrapper";
    public static PurchaseHelper purchaseHelper;

    public static TenjinSDK tenjinSDK;
    /**
     * Set by init when the helper is not yet connected, and cleared by onServiceConnected.
     */
    private static boolean isPurchaseQueryPending = false;

    /**
     * Pairs of product id and order id parsed from the game's JSON. It is null until
     * consumeOwnedPurchase runs and is replaced whole on each call. Only history purchases whose
     * id and order id both match an entry get consumed.
     */
    private static HashMap<String, String> needConsumeProducts;

    /**
     * Together with lastPurchaseTime, remembers the last purchase handled in onPurchasesUpdated,
     * so a repeat callback for the same value within 600 ms is ignored. A time of 0 means no
     * purchase has been handled yet.
     */
    private static String lastPurchaseOrderId;
    private static Long lastPurchaseTime = Long.valueOf(0);

    /**
     * Trial days per subscription from the latest subscription query, joined by
     * getSubsFreeTrialStr. It is cleared at the start of each subscription query, so it reflects
     * only the most recent response.
     */
    private static List<String> subsFreeTrialStr = new ArrayList<>();

    /**
     * Filled per product id by the in-app branch of onSkuQueryResponse, holding the price in units
     * and skuDetails.g().
     */
    private static Map<String, PurchaseInfo> purchaseInfoMap = new HashMap<>();

    /**
     * Parses a JSON object such as {"idA":"orderA"} into needConsumeProducts, then queries both
     * purchase types; the consumption itself happens later in onPurchasehistoryResponse. A parse
     * error is logged and no query is made. If the helper is not connected, queryFinishedPurchases
     * does nothing and the map waits for a later query.
     */
    public static void consumeOwnedPurchase(String jsonStr){
        try {
            Gson gson = new Gson();
            needConsumeProducts = gson.fromJson(jsonStr, new TypeToken<HashMap<String, String>>() {}.getType());
            queryFinishedPurchases();
        } catch (Exception e) {
            LogUtil.e("consumeOwnedPurchase err:" + e);
        }
    }

    /**
     * Passes the first entry of purchase.h() as the product id, plus purchase.d(), purchase.i()
     * and purchase.f(), to consumePurchaseDetail. An empty purchase.h() list makes get(0) throw
     * here.
     */
    private static void consumePurchase(Purchase purchase) { //消耗内购历史信息
        consumePurchaseDetail(purchase.h().get(0), purchase.d(), purchase.i(), purchase.f());
    }

    /**
     * The acknowledge and consume requests are sent one after the other without waiting on each
     * other, and their results reach only the log. Every token passed here is sent for
     * consumption, including superpass ids. Those ids also get an acknowledge request when
     * purchaseState is 1 and isAcknowledged is false.
     */
    private static void consumePurchaseDetail(String productId, int purchaseState, boolean isAcknowledged, String purchaseToken) { //消耗内购历史信息
        if(productId.contains(SKU_SUPERPASS)) {
            LogUtil.w(TAG, "consumePurchase subs state: " + purchaseState + ", isAcknowledged: " + isAcknowledged);
            if (purchaseState == 1 && !isAcknowledged) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.b()
                                .b(purchaseToken)
                                .a();
                purchaseHelper.getBillingClient().a(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void a(BillingResult billingResult) {
                        int responseCode = billingResult.b();
                        String debugMessage = billingResult.a();
                        LogUtil.w(TAG, "consumePurchase acknowledgePurchase: " + responseCode + " " + debugMessage);
                    }
                });
            }
        }

        ConsumeParams consumeParams =
                ConsumeParams.b()
                        .b(purchaseToken)
                        .a();
        purchaseHelper.getBillingClient().b(
                consumeParams,
                new ConsumeResponseListener() {
                    @Override
                    public void a(BillingResult billingResult, String purchaseToken) {
                        int responseCode = billingResult.b();
                        // Success is logged only when the code from billingResult.b() is 0 and a
                        // token came back. Anything else is logged as an error, and nothing is
                        // retried.
                        if (responseCode == 0 && purchaseToken != null) {
                            LogUtil.d(TAG, "onConsumeResponse consume ok");
                        }else{
                            LogUtil.e(TAG, "onConsumeResponse consume error responseCode = "+responseCode);
                        }
                    }
                });
    }

    /**
     * Returns a new listener on each call; init registers one. Its callbacks write the shared
     * static fields and report to the script layer through Utils.InfoToJs.
     */
    private static PurchaseHelper.PurchaseHelperListener getPurchaseHelperListener() {
        return new PurchaseHelper.PurchaseHelperListener() {
            @Override
            public void onProductQueryResponse(List<ProductDetails> productList, List<String> productIds) {
                LogUtil.d(TAG, "onProductQueryResponse productDetails: " + productList);
                String price = "";
                // Only a list whose first entry has e() equal to "subs" is processed. An empty
                // list or any other value leaves price empty, so queryProductPriceSuccess gets ""
                // and updateValidProductIds is not sent.
                if (productList.size() > 0 && productList.get(0).e().equals("subs")) {
                    List<String> monthIdList = new ArrayList<>();
                    List<String> monthPriceList = new ArrayList<>();
                    List<String> quarterIdList = new ArrayList<>();
                    List<String> quarterPriceList = new ArrayList<>();
                    List<String> yearIdList = new ArrayList<>();
                    List<String> yearPriceList = new ArrayList<>();
                    try {
                        subsFreeTrialStr.clear();
                    }catch (Exception e){
                        LogUtil.e(TAG, "onProductQueryResponse subsFreeTrialStr err: " + e);
                    }

                    // Walks the requested ids in order, so several ids in one category keep their
                    // request order. Each id is matched against productDetails.d(), and its
                    // category comes from its last letter: "y" is year, "q" is quarter, anything
                    // else is month.
                    int length = productIds.size();
                    for (int i = 0; i < length; i++) {
                        String productId = productIds.get(i);
                        LogUtil.d(TAG, "onProductQueryResponse productId : " + productId);
                        String priceStr = "";
                        boolean bInvalid = false;
                        int detailCount = productList.size();
                        for (int j = 0; j < detailCount; j++) {
                            ProductDetails productDetails = productList.get(j);
                            if (productDetails.d().equals(productId)) {
                                List<ProductDetails.SubscriptionOfferDetails> offerList = productDetails.f();
                                if (offerList != null) {
                                    String freeTrialPeriod = "";
                                    long priceMicros = 0;
                                    String pricePeriodStr = "";
                                    String introductoryPricePeriod = "";
                                    String introductoryPrice = "";
                                    boolean isexistFreeTrialPhase = false;
                                    // All offers are scanned. priceMicros and pricePeriodStr come
                                    // from the first offer that sets them. freeTrialPeriod and the
                                    // introductory values are overwritten by each offer that
                                    // carries them, so the last such offer wins.
                                    for (ProductDetails.SubscriptionOfferDetails offer : offerList) {

                                        ProductDetails.PricingPhase priceItem = offer.f().a().get(0);
                                        // A first phase whose d() is 0 is treated as the free
                                        // trial, and the regular price is taken from the second
                                        // phase.
                                        if(priceItem.d() == 0){ //获取免费试用天数
                                            freeTrialPeriod = priceItem.b();
                                            isexistFreeTrialPhase = true;

                                            if(priceMicros == 0){
                                                priceMicros = offer.f().a().get(1).d();
                                                pricePeriodStr = offer.f().a().get(1).c();
                                            }
                                        }else{
                                            // With more than one phase, the first phase supplies
                                            // the introductory period and price, and the second
                                            // supplies the regular price. With a single phase,
                                            // that phase supplies the regular price itself.
                                            if(offer.f().a().size() > 1){
                                                introductoryPricePeriod = priceItem.c();
                                                introductoryPrice = priceItem.b();
                                                if(priceMicros == 0){
                                                    priceMicros = offer.f().a().get(1).d();
                                                    pricePeriodStr = offer.f().a().get(1).c();
                                                }
                                            } else{
                                                if(priceMicros == 0){
                                                    priceMicros = priceItem.d();
                                                    pricePeriodStr = priceItem.c();
                                                }
                                            }
                                        }
                                    }

                                    // Converts micros to units: 4990000 / 1000000 gives 4.99.
                                    float pureSubsprice = priceMicros / 1000000.f;

                                    LogUtil.d(TAG, "onProductQueryResponse subs purePrice : " + pureSubsprice);
                                    String pureSubspriceStr = "" + pureSubsprice;
                                    // The price digits are searched for "777" with the decimal
                                    // point removed, and a hit marks the id invalid and stops
                                    // matching it. For example, 7.77 becomes "777" and 17.77
                                    // becomes "1777", so both are rejected, while 4.99 becomes
                                    // "499" and passes. Because this break comes before the trial
                                    // step, a rejected id adds nothing to subsFreeTrialStr.
                                    pureSubspriceStr = pureSubspriceStr.replace(".", "");
                                    if (pureSubspriceStr.contains("777")) { //无效商品
                                        LogUtil.e(TAG, "onProductQueryResponse invalidPrice: " + pureSubspriceStr);
                                        bInvalid = true;
                                        break;
                                    }

                                    // For 4.99 with pricePeriodStr X and no introductory period,
                                    // this gives "4.99;X". With an introductory period Y and price
                                    // Z, they are appended after colons, giving "4.99;X:Y:Z".
                                    if(introductoryPricePeriod.isEmpty()){
                                        priceStr = pureSubsprice + ";" + pricePeriodStr; //格式是  价格;周期
                                    }else{
                                        priceStr = pureSubsprice + ";" + pricePeriodStr.concat(":").concat(introductoryPricePeriod).concat(":").concat(introductoryPrice); //格式是  价格;周期
                                    }

                                    if(isexistFreeTrialPhase) { //获取可服用天数
                                        // The first and last characters are dropped and the rest
                                        // is parsed as an integer, with the last character giving
                                        // the unit. For example, "P3D" gives 3 and "P2W" gives 2 *
                                        // 7 = 14. If the middle part is not a plain integer,
                                        // parseInt throws, and this callback does not catch it.
                                        int freeTrialPeriodDays = Integer.parseInt(freeTrialPeriod.substring(1, freeTrialPeriod.length() - 1));
                                        String freeTrialPeriodUnit = freeTrialPeriod.substring(freeTrialPeriod.length() - 1);
                                        LogUtil.d(TAG, "onProductQueryResponse subs freeTrialPeriod : " + freeTrialPeriod);
                                        if(freeTrialPeriodUnit.equalsIgnoreCase("W")){
                                            freeTrialPeriodDays = freeTrialPeriodDays * 7;
                                        }
                                        LogUtil.d(TAG, "onProductQueryResponse subs trialDays : " + freeTrialPeriodDays);
                                        subsFreeTrialStr.add("" + freeTrialPeriodDays); //添加SKU可试用天数
                                    }else{
                                        // The empty entry keeps a place for a product without a
                                        // trial, unlike the sku path, which adds nothing in that
                                        // case.
                                        subsFreeTrialStr.add(""); //添加SKU可试用天数为空
                                    }
                                }
                                break;
                            }
                        }
                        // A requested id with no matching details, or with a null offer list,
                        // reaches here with an empty price and is marked invalid.
                        if (priceStr.isEmpty() && !bInvalid) {
                            LogUtil.e(TAG, "onSkuQueryResponse invalid productId: empty price");
                            bInvalid = true;
                        }
                        // Invalid ids are recorded as "null" with the price "null;null", so
                        // getSubsValidProduct and getSubsValidPriceStr skip them while each
                        // category's id and price lists stay the same length.
                        if (productId.endsWith("y")) {
                            if (bInvalid) {
                                productId = "null";
                            }
                            yearIdList.add(productId);
                            if (bInvalid || priceStr.isEmpty()) {
                                priceStr = "null;null";
                            }
                            yearPriceList.add(priceStr);
                        } else if (productId.endsWith("q")) {
                            if (bInvalid) {
                                productId = "null";
                            }
                            quarterIdList.add(productId);
                            if (bInvalid || priceStr.isEmpty()) {
                                priceStr = "null;null";
                            }
                            quarterPriceList.add(priceStr);
                        } else {
                            if (bInvalid) {
                                productId = "null";
                            }
                            monthIdList.add(productId);
                            if (bInvalid || priceStr.isEmpty()) {
                                priceStr = "null;null";
                            }
                            monthPriceList.add(priceStr);
                        }
                    }
                    // Month and quarter resolve to their first valid id, and year resolves to all
                    // valid year ids joined by ";". Each resolves to "null" when it has none.
                    String validMonthId = getSubsValidProduct(monthIdList);
                    String validQuarterId = getSubsValidProduct(quarterIdList);
                    String validYearId = getSubsValidProduct(yearIdList);

                    String validIds = "";
                    // validIds stays empty unless every category has a valid id, in which case it
                    // reads like "m1;q1;y1".
                    if(!validMonthId.equals("null") && !validQuarterId.equals("null") && !validYearId.equals("null")){
                        validIds = validMonthId + ";" + validQuarterId + ";" + validYearId;
                    }

                    String monthPriceStr = getSubsValidPriceStr(monthPriceList, false);
                    String quarterPriceStr = getSubsValidPriceStr(quarterPriceList, false);
                    String yearPriceStr = getSubsValidPriceStr(yearPriceList, true);

                    // With one valid price per category, this reads like "4.99;A;11.99;B;39.99;C",
                    // where A, B and C are the period strings. A year list with two valid prices
                    // adds a fourth pair.
                    price = monthPriceStr + ";" + quarterPriceStr + ";" + yearPriceStr;
                    Utils.InfoToJs("updateValidProductIds", validIds);
                }
                LogUtil.d(TAG, "onSkuQueryResponse prices: " + price);
                Utils.InfoToJs("queryProductPriceSuccess", "" + price);
            }

            @Override
            public void onPurchasehistoryResponse(List purchasesList) {
                LogUtil.d(TAG, "onPurchasehistoryResponse purchasedItems: " + purchasesList);
                if(purchasesList != null){
                    HashMap<String, String> sendProducts = new HashMap<>();
                    for (Purchase purchase : (List<Purchase>) purchasesList) {
                        String productId = purchase.h().get(0);
                        String orderId = purchase.b();
                        LogUtil.d(TAG, "onPurchasehistoryResponse consumePurchase sku: "
                                + productId + ", state: " + purchase.d()
                                + ", isAcknowledged: " + purchase.i());
                        if(needConsumeProducts != null && needConsumeProducts.containsKey(productId) && needConsumeProducts.get(productId).equals(orderId)){ //需要消耗商品
                            LogUtil.d(TAG, "onPurchasehistoryResponse consume sku: "+productId);
                            consumePurchase(purchase);
                        }else{
                            sendProducts.put(productId, orderId);
                        }
                    }
                    if(!sendProducts.isEmpty()){
                        try {
                            Gson gson = new Gson();
                            String jsonStr = gson.toJson(sendProducts);
                            Utils.InfoToJs("onQueryPurchasesResponse", jsonStr);
                        } catch (Exception e) {
                            LogUtil.e("onQueryPurchasesResponse err:" + e);
                        }
                    }
                }
            }

            @Override
            public void onPurchasesUpdated(int responseCode, List purchasesList) {
                LogUtil.d(TAG, "onPurchasesUpdated responseCode: " + responseCode);
                LogUtil.d(TAG, "onPurchasesUpdated purchases: " + purchasesList);
                if (responseCode == 0 && purchasesList != null) {
                    Purchase purchase = (Purchase) purchasesList.get(0);
                    // The first successful callback only records the time and purchase.a(). A
                    // later callback is dropped when it repeats the previous purchase.a() less
                    // than 600 ms later. For example, a second call 300 ms later with the same
                    // value returns without consuming or reporting.
                    if(lastPurchaseTime.equals(0L)){
                        lastPurchaseTime = System.currentTimeMillis();
                        lastPurchaseOrderId = purchase.a();
                    }else{
                        if(System.currentTimeMillis() - lastPurchaseTime < 600 && purchase.a().equals(lastPurchaseOrderId)){
                            LogUtil.d(TAG, "purchase response twice error");
                            return;
                        }else{
                            lastPurchaseTime = System.currentTimeMillis();
                            lastPurchaseOrderId = purchase.a();
                        }
                    }
                    consumePurchase(purchase);
                    purchase.h().get(0).contains(SKU_SUPERPASS);
                    String json = purchase.b();
                    LogUtil.d(TAG, "onPurchasesUpdated json  = " + json);
                    // apply() writes in the background and replaces any earlier signature, so a
                    // later sendPurchaseEvent reads the value from the most recent successful
                    // purchase.
                    Utils.getUtilSharedPreferences().edit().putString("dataSignature", purchase.g()).apply();
                    Utils.InfoToJs("onPurchasesSuccess", json);
                } else if (responseCode == 1) {
                    Utils.InfoToJs("onPurchasesCancel", "");
                } else {
                    Utils.InfoToJs("onPurchasesFail", "" + responseCode);
                }
            }

            @Override
            public void onServiceConnected(int responseCode) {
                LogUtil.d(TAG, "onServiceConnected: " + responseCode);
                if (isPurchaseQueryPending) {
                    isPurchaseQueryPending = false;
                }
            }

            @Override
            public void onSkuQueryResponse(List<SkuDetails> skuDetails, K_2 skuDetailsResult) {
                LogUtil.d(TAG, "onSkuQueryResponse skuDetails: " + skuDetails);
                String price = "";
                if(skuDetails.size() > 0 && skuDetails.get(0).getType().equals("subs") ){
                    List<String> monthIdList = new ArrayList<>();
                    List<String> monthPriceList = new ArrayList<>();
                    List<String> quarterIdList = new ArrayList<>();
                    List<String> quarterPriceList = new ArrayList<>();
                    List<String> yearIdList = new ArrayList<>();
                    List<String> yearPriceList = new ArrayList<>();
                    try {
                        subsFreeTrialStr.clear();
                    }catch (Exception e){
                        LogUtil.e(TAG, "subsFreeTrialStr err: " + e);
                    }
                    int length = skuDetailsResult.b().size();
                    for (int i = 0; i < length;i++){
                        String productId = skuDetailsResult.b().get(i);
                        LogUtil.d(TAG, "onSkuQueryResponse productId : " + productId);
                        String priceStr = "";
                        boolean bInvalid = false;
                        int detailCount = skuDetails.size();
                        for(int j = 0; j < detailCount; j++){
                            SkuDetails skuDetail = skuDetails.get(j);
                            if(skuDetail.h().equals(productId)){
                                // Divides skuDetail.d() by a million as in the product path, and
                                // applies the same "777" rule.
                                float pureSubsprice = skuDetail.d() / 1000000.f;
                                LogUtil.d(TAG, "onSkuQueryResponse subs purePrice : " + pureSubsprice);
                                String pureSubspriceStr = "" + pureSubsprice;
                                pureSubspriceStr = pureSubspriceStr.replace(".", "");
                                if (pureSubspriceStr.contains("777")) { //无效商品
                                    LogUtil.e(TAG, "onSkuQueryResponse invalidPrice: " + pureSubspriceStr);
                                    bInvalid = true;
                                    break;
                                }

                                String freeTrialPeriod = skuDetail.a();
                                String pricePeriod = skuDetail.e();
                                String introductoryPricePeriod = skuDetail.b();
                                String introductoryPrice = skuDetail.c();
                                if(introductoryPricePeriod.isEmpty()){
                                    priceStr = pureSubsprice + ";" + pricePeriod; //格式是  价格;周期
                                }else{
                                    priceStr = pureSubsprice + ";" + pricePeriod.concat(":").concat(introductoryPricePeriod).concat(":").concat(introductoryPrice); //格式是  价格;周期
                                }

                                // Unlike the product path, an id without a trial adds no entry
                                // here, so list positions do not map to ids.
                                if(!freeTrialPeriod.isEmpty()) { //获取可服用天数
                                    int freeTrialPeriodDays = Integer.parseInt(freeTrialPeriod.substring(1, freeTrialPeriod.length() - 1));
                                    String freeTrialPeriodUnit = freeTrialPeriod.substring(freeTrialPeriod.length() - 1);
                                    LogUtil.d(TAG, "onSkuQueryResponse subs freeTrialPeriod : " + freeTrialPeriod);
                                    if(freeTrialPeriodUnit.equalsIgnoreCase("W")){
                                        freeTrialPeriodDays = freeTrialPeriodDays * 7;
                                    }
                                    LogUtil.d(TAG, "onSkuQueryResponse subs freeTrialPeriod : " + freeTrialPeriodDays);
                                    subsFreeTrialStr.add("" + freeTrialPeriodDays); //添加SKU可试用天数
                                }
                                break;
                            }
                        }
                        if(priceStr.isEmpty() && !bInvalid){ //无效商品
                            LogUtil.e(TAG, "onSkuQueryResponse invalid productId: empty price");
                            bInvalid = true;
                        }
                        if(productId.endsWith("y")){
                            if(bInvalid) productId = "null";
                            yearIdList.add(productId);
                            if(bInvalid || priceStr.isEmpty())
                                priceStr = "null;null";
                            yearPriceList.add(priceStr);
                        }else if(productId.endsWith("q")){
                            if(bInvalid) productId = "null";
                            quarterIdList.add(productId);
                            if(bInvalid || priceStr.isEmpty())
                                priceStr = "null;null";
                            quarterPriceList.add(priceStr);
                        }else{
                            if(bInvalid) productId = "null";
                            monthIdList.add(productId);
                            if(bInvalid || priceStr.isEmpty())
                                priceStr = "null;null";
                            monthPriceList.add(priceStr);
                        }
                    }

                    String validMonthId = getSubsValidProduct(monthIdList);
                    String validQuarterId = getSubsValidProduct(quarterIdList);
                    String validYearId = getSubsValidProduct(yearIdList);

                    String validIds = "";
                    if(!validMonthId.equals("null") && !validQuarterId.equals("null") && !validYearId.equals("null")){
                        validIds = validMonthId + ";" + validQuarterId + ";" + validYearId;
                    }

                    String monthPriceStr = getSubsValidPriceStr(monthPriceList, false);
                    String quarterPriceStr = getSubsValidPriceStr(quarterPriceList, false);
                    String yearPriceStr = getSubsValidPriceStr(yearPriceList, true);

                    price = monthPriceStr + ";" + quarterPriceStr + ";" + yearPriceStr;
                    Utils.InfoToJs("updateValidProductIds", validIds);

                }else {
                    LogUtil.d(TAG, "onSkuQueryResponse skusList : " + skuDetailsResult.b());
                    // Builds the ";"-joined skuDetails.e() values in request order. An id with no
                    // match contributes an empty segment: for ids a and b where only a matched,
                    // the result is "X;", with X being a's value.
                    int length = skuDetailsResult.b().size();
                    for (int i = 0; i < length;i++){
                        String productId = skuDetailsResult.b().get(i);
                        String skuPrice = "";
                        int detailCount = skuDetails.size();
                        for(int j = 0; j < detailCount; j++) {
                            if(skuDetails.get(j).h().equals(productId)){
                                skuPrice = skuDetails.get(j).e();
                                float pureSkuprice = skuDetails.get(j).d()  / 1000000.f;
                                // The float price is widened to double, so the stored value
                                // carries float rounding.
                                PurchaseInfo purchaseInfo = new PurchaseInfo(((double)pureSkuprice), skuDetails.get(j).g());
                                purchaseInfoMap.put(productId, purchaseInfo);
                                break;
                            }
                        }
                        if(i == 0)
                            price = skuPrice;
                        else
                            price += ";" + skuPrice;
                    }
                }
                LogUtil.d(TAG, "onSkuQueryResponse prices: "+price);
                Utils.InfoToJs("queryProductPriceSuccess", "" + price);
            }
        };
    }

    /**
     * Joins the trial entries from the last subscription query with ";", so ["7","","14"] gives
     * "7;;14". It returns "" before any query or when the list is empty.
     */
    public static String getSubsFreeTrialStr(){
        String result = "";
        int length = subsFreeTrialStr.size();
        for (int i = 0; i < length;i++){
            if(i == 0)
                result = subsFreeTrialStr.get(i);
            else
                result += ";" + subsFreeTrialStr.get(i);
        }
        return result;
    }

    /**
     * With concatAll false, returns the first entry other than "null;null". With concatAll true,
     * joins every such entry with ";". It returns "null;null" when no entry qualifies, including
     * for an empty list, so each category always contributes at least one pair.
     */
    private static String getSubsValidPriceStr(List<String> strList, boolean concatAll){
        String result = "";
        int length = strList.size();
        for (int i = 0; i < length;i++) {
            String productPrice = strList.get(i);
            if(!productPrice.equals("null;null")){
                if(!concatAll) return productPrice;
                if(result.isEmpty()) result = productPrice;
                else result += ";" + productPrice;
            }
        }
        if(!result.isEmpty()) return result;
        return "null;null";
    }

    /**
     * Returns the first id that is not "null", unless that id ends with "y"; ids ending with "y"
     * are all collected and joined with ";". Only year ids end with "y", so month and quarter
     * lists yield one id and the year list can yield several: ["null","a_y","b_y"] gives
     * "a_y;b_y". An empty or all-"null" list gives "null".
     */
    private static String getSubsValidProduct(List<String> strList){
        String result = "";
        int length = strList.size();
        for (int i = 0; i < length;i++) {
            String productId = strList.get(i);
            if(!productId.equals("null")){
                if(!productId.endsWith("y")) return productId;
                if(result.isEmpty()) result = productId;
                else result += ";" + productId;
            }
        }
        if(!result.isEmpty()) return result;
        return "null";
    }

    /**
     * Returns null until onResume has created tenjinSDK.
     */
    public static String getTenjinAnalyticsId() {
        return tenjinSDK != null ? tenjinSDK.getAnalyticsInstallationId() : null;
    }

    /**
     * Must run before the query and purchase methods, which use purchaseHelper without a null
     * check.
     */
    public static void init(Context context) {
        purchaseHelper = new PurchaseHelper(context, getPurchaseHelperListener());
        if (!purchaseHelper.isServiceConnected()) {
            isPurchaseQueryPending = true;
        }
    }

    public static boolean isSupportFreeTrialDetect() {
        return purchaseHelper.isSupportFreeTrialDetect();
    }

    public static void manageSubscription(){
        LogUtil.d(TAG, "manageSubscription");
        purchaseHelper.gotoManageSubscription();
    }

    /**
     * The null check lets this run even if init never did.
     */
    public static void onDestroy() {
        if (purchaseHelper != null) {
            purchaseHelper.endConnection();
        }
    }

    /**
     * Creates and connects the Tenjin instance again on every resume.
     */
    public static void onResume(Context context) {
        tenjinSDK = TenjinSDK.getInstance(context, "YOUR_TENJIN_API_KEY");
        tenjinSDK.setAppStore(TenjinSDK.AppStoreType.googleplay);
        tenjinSDK.connect();
    }

    /**
     * Splits a ";"-separated id list, drops "undefined" entries and queries the rest as "inapp".
     * For example, "a;undefined;b" queries [a, b].
     */
    public static void queryDetailByProductIds(String productIds) {
        LogUtil.d(TAG, "queryDetailByProductId productIds = "+productIds);
        String[] productIdArr = productIds.split(";");
        List<String> skuList = new ArrayList<>();
        for (String e:productIdArr) {
            if (!e.equals("undefined"))
                skuList.add(e);
        }
        LogUtil.d(TAG, "queryDetailByProductId skuList = "+skuList);
        purchaseHelper.getSkuDetails(skuList, "inapp");
    }

    /**
     * Does nothing unless the helper exists and is connected.
     */
    public static void queryFinishedPurchases() {
        if(purchaseHelper != null && purchaseHelper.isServiceConnected()){
            purchaseHelper.getPurchasedItems("inapp"); //查询消耗型商品
            purchaseHelper.getPurchasedItems("subs"); //查询订阅型商品
        }
    }

    /**
     * Unlike queryDetailByProductIds, keeps every entry, including "undefined" and the empty
     * strings that "a;;b" produces, and queries them as "subs".
     */
    public static void querySubsByProductIds(String productIds) {
        LogUtil.d(TAG, "querySubsByProductIds productIds = "+productIds);
        String[] productIdArr = productIds.split(";");
        List<String> skuList = new ArrayList<>();
        for (String e:productIdArr) {
            skuList.add(e);
        }
        LogUtil.d(TAG, "queryDetailByProductId skuList = "+skuList);
        purchaseHelper.getSkuDetails(skuList, "subs");
    }

    /**
     * Needs the signature stored by onPurchasesUpdated; without one, or before onResume, no event
     * is sent. The quantity is fixed at 1.
     */
    public static void sendPurchaseEvent(String productId, String orderId, float price, String currencyCode) {
        LogUtil.d("sendPurchaseEvent skuId: "+productId);
        SharedPreferences preferences = Utils.getUtilSharedPreferences();
        String dataSignature = preferences.getString("dataSignature", "");
        if(dataSignature.isEmpty()){ //本地没有dataSignature
            LogUtil.e("sendPurchaseEvent no local dataSignature");
            return;
        }
        if(tenjinSDK != null){
            tenjinSDK.transaction(productId, currencyCode, 1, price, orderId, dataSignature);
        }
    }

    /**
     * Uses the purchase's own purchase.g() rather than the stored signature, so it does not depend
     * on an earlier onPurchasesUpdated.
     */
    public static void sendPurchaseEventByPurchase(Purchase purchase, Double skuPrice, String currencyCode) {
        if(tenjinSDK != null){
            String productId = purchase.h().get(0);
            String orderId = purchase.b();
            String dataSignature = purchase.g();
            tenjinSDK.transaction(productId, currencyCode, 1, skuPrice, orderId, dataSignature);
        }
    }

    public static void showNativePurchase(String productId) {
        LogUtil.d(TAG, "showNativePurchase productId = "+productId);
        purchaseHelper.launchBillingFLow("inapp", productId);
    }

    /**
     * Calls launchProductBillingFLow when the helper reports free-trial detection support, and
     * launchBillingFLow otherwise; both receive offerToken.
     */
    public static void showSubsPurchase(String productId, String offerToken) {
        LogUtil.d(TAG, "showSubsPurchase productId = "+productId);
        if (purchaseHelper.isSupportFreeTrialDetect()) {
            purchaseHelper.launchProductBillingFLow("subs", productId, offerToken);
        }else {
            purchaseHelper.launchBillingFLow("subs", productId, offerToken);
        }
    }
}
