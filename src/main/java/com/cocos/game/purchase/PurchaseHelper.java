/*
 * Wraps a Play Billing client so game code can connect, query purchases and product or SKU
 * details, launch purchase flows and open subscription management, with results reported through
 * one PurchaseHelperListener. The constructor builds the client and starts a connection whose
 * success is reported by onServiceConnected. Each query or launch goes through
 * executeServiceRequest. It runs the request at once while the connected flag is set, and
 * otherwise reconnects and runs it from the setup callback. The connected flag and the setup
 * response code are shared between the connection callbacks and those requests.
 */
package com.cocos.game.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import androidx.annotation.Nullable;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.K_2;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

public class PurchaseHelper  {

    /**
     * Callbacks the helper uses to hand back results; every call site checks for a null listener
     * first, and a query with a non-OK response produces no callback at all.
     */
    public interface PurchaseHelperListener
    {
        void onPurchasehistoryResponse(List<Purchase> purchaseHistoryRecordList);

        void onProductQueryResponse(List<ProductDetails> productDetailsList, List<String> productIds);

        void onSkuQueryResponse(List<SkuDetails> skuDetailsList, K_2 skuDetailsResult);

        void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases);

        void onServiceConnected(int billingResponseCode);
    }

    private String TAG = "PurchaseHelper";

    private Context context;
    private BillingClient mBillingClient;
    /**
     * Set true only by a setup result of OK and cleared by a service disconnect;
     * executeServiceRequest reads it to decide whether to reconnect before running a request.
     */
    private boolean mIsServiceConnected;
    /**
     * Written only on a successful setup, so once any connection has succeeded it holds OK, and
     * that is the value onServiceConnected receives.
     */
    private int billingSetupResponseCode;

    private PurchaseHelperListener purchaseHelperListener;

    public PurchaseHelper(Context context, PurchaseHelperListener listener)
    {
        this.context = context;
        // The purchase-updated listener is attached at build time but reads purchaseHelperListener
        // only when an update arrives, so storing the listener after the build is enough.
        mBillingClient = BillingClient
                .newBuilder(context)
                .setListener(getPurchaseUpdatedListener())
                .build();

        purchaseHelperListener = listener;

        // Starting the connection last means the listener is already stored when the connected
        // runnable fires.
        startConnection(getServiceConnectionRequest());
    }

    public BillingClient getBillingClient()
    {
        return mBillingClient;
    }

    /**
     * Only an OK setup marks the service connected and runs onConnected; any other response code
     * is just logged, so a request waiting on this connection is dropped with no callback.
     */
    private void startConnection(final Runnable onConnected)
    {
        mBillingClient.startConnection(new BillingClientStateListener() {

            @Override
            public void onBillingSetupFinished(int responseCode) {
                Log.d(TAG, "onBillingSetupFinished: " + responseCode);

                if (responseCode == BillingClient.BillingResponse.OK) {
                    mIsServiceConnected = true;
                    billingSetupResponseCode = responseCode;
                    if (onConnected != null) {
                        onConnected.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                mIsServiceConnected = false;
                Log.d(TAG, "onBillingServiceDisconnected: ");
            }
        });
    }

    public boolean isServiceConnected()
    {
        return mIsServiceConnected;
    }

    public boolean isSupportFreeTrialDetect()
    {
        // Free trials and introductory phases are read from product details, which only newer
        // Play Store versions answer.
        return mBillingClient != null && mBillingClient.isFeatureSupported(
                BillingClient.FeatureType.PRODUCT_DETAILS) == BillingClient.BillingResponse.OK;
    }

    /**
     * Call this only when no further requests will be made: it clears mBillingClient, which every
     * request method uses directly; if the client is not ready, nothing is ended or cleared.
     */
    public void endConnection()
    {
        if (mBillingClient != null && mBillingClient.isReady()) {
            mBillingClient.endConnection();
            mBillingClient = null;
        }
    }

    /**
     * Wraps the listener call in a Runnable so startConnection runs it only after a successful
     * setup.
     */
    private Runnable getServiceConnectionRequest()
    {
        return new Runnable() {

            @Override
            public void run() {
                if (purchaseHelperListener != null) {
                    purchaseHelperListener.onServiceConnected(billingSetupResponseCode);
                }
            }
        };
    }

    /**
     * Runs queryPurchases for the given type, such as "inapp" or "subs", and passes its purchase
     * list to onPurchasehistoryResponse without checking the result's response code.
     */
    public void getPurchasedItems(final @BillingClient.SkuType String type)
    {
        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(type);
                Log.d(TAG, "getPurchasedItems purchasesResult = " + purchasesResult);

                if (purchaseHelperListener != null) {
                    purchaseHelperListener.onPurchasehistoryResponse(purchasesResult.getPurchasesList());
                }
            }
        });
    }

    public void getSkuDetails(final List<String>skuList, final @BillingClient.SkuType String type)
    {
        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                // Subscriptions use product details when the device supports them, so that
                // free-trial phases can be read. For example, "subs" with support takes this
                // branch and returns, while "inapp", or "subs" without support, falls through to
                // the SKU query below.
                if (type.equals("subs") && isSupportFreeTrialDetect()) {
                    QueryProductDetailsParams productParams = QueryProductDetailsParams.newBuilder()
                            .setType(type)
                            .setProductIdList(skuList)
                            .build();
                    mBillingClient.queryProductDetailsAsync(productParams,
                            new ProductDetailsResponseListener() {
                                @Override
                                public void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList) {
                                    Log.d(TAG, "getProductDetails: " + responseCode);
                                    if (responseCode == BillingClient.BillingResponse.OK
                                            && productDetailsList != null && purchaseHelperListener != null) {
                                        // Reached only for an OK response with a non-null list;
                                        // the requested id list goes along with the details.
                                        purchaseHelperListener.onProductQueryResponse(productDetailsList, skuList);
                                    }
                                }
                            });
                    return;
                }
                // Query the SKU details async
                SkuDetailsParams.Builder params =
                        SkuDetailsParams.newBuilder();

                // specify the type of purchase by using the @BillingClient.SkuType
                params
                    .setType(type)
                    .setSkusList(skuList);

                mBillingClient.querySkuDetailsAsync(params.build(),
                        new SkuDetailsResponseListener() {
                            @Override
                            public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {

                                Log.d(TAG, "getSkuDetails: " + responseCode);
                                if (responseCode == BillingClient.BillingResponse.OK
                                        && skuDetailsList != null) {

                                    if (purchaseHelperListener != null) {
                                        // The requested SKU list is wrapped in K_2 and handed over
                                        // with the details; a non-OK response or a null list
                                        // produces no callback.
                                        purchaseHelperListener.onSkuQueryResponse(skuDetailsList, new K_2(skuList));
                                    }
                                }
                            }
                        });
            }
        });

    }

    /**
     * Starts a purchase for one SKU from the stored context, which must be an Activity because it
     * is cast to one here. The response code is only logged; the outcome arrives through
     * onPurchasesUpdated.
     */
    public void launchBillingFLow(final @BillingClient.SkuType String type, final String sku)
    {

        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(sku)
                        .setType(type)
                        .build();
                int responseCode = mBillingClient.launchBillingFlow((Activity)context, flowParams);
                Log.d(TAG, "launchBillingFlow responseCode = " + responseCode);
            }
        });

    }

    public void launchBillingFLow(final @BillingClient.SkuType String type, final String sku, final String offerToken)
    {
        // SKU details carry no offers, so the offer token is not used on this path.
        launchBillingFLow(type, sku);
    }

    /**
     * Same flow as launchBillingFLow with the offer token added to the parameters; the context
     * must again be an Activity for the cast.
     */
    public void launchProductBillingFLow(final @BillingClient.SkuType String type, final String productId, final String offerToken)
    {

        executeServiceRequest(new Runnable() {

            @Override
            public void run() {
                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                        .setSku(productId)
                        .setType(type)
                        .setOfferToken(offerToken)
                        .build();
                int responseCode = mBillingClient.launchBillingFlow((Activity)context, flowParams);
                Log.d(TAG, "launchProductBillingFlow responseCode = " + responseCode);
            }
        });

    }

    /**
     * Opens the Play Store subscriptions page for this app's package with a VIEW intent started
     * from the stored context.
     */
    public void gotoManageSubscription()
    {
        String packageName = context.getPackageName();
        Log.d(TAG, "gotoManageSubscription: " + packageName);
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                "https://play.google.com/store/account/subscriptions?package=" +
                        packageName)));
    }

    /**
     * Forwards every purchase update, success or failure, with the raw response code and a list
     * that may be null.
     */
    private PurchasesUpdatedListener getPurchaseUpdatedListener()
    {
        return new PurchasesUpdatedListener() {

            @Override
            public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
                if (purchaseHelperListener != null)
                {
                    purchaseHelperListener.onPurchasesUpdated(responseCode, purchases);
                }
            }
        };
    }

    /**
     * Called by each request method. While disconnected, the request is deferred to the setup
     * callback, so it runs asynchronously instead of before this method returns.
     */
    private void executeServiceRequest(Runnable runnable) {
        if (mIsServiceConnected) {
            runnable.run();
        } else {
            // If billing service was disconnected, we try to reconnect 1 time.
            startConnection(runnable);
        }
    }
}
