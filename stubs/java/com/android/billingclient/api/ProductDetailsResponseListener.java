// Stand-in for Play Billing's ProductDetailsResponseListener, in the 1.x style of the other listeners.
package com.android.billingclient.api;

import java.util.List;

public interface ProductDetailsResponseListener {
    void onProductDetailsResponse(int responseCode, List<ProductDetails> productDetailsList);
}
