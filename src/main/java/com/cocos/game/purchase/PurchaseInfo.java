/*
 * Pairs a price with a currencyCode string, both set once by the constructor.
 */
package com.cocos.game.purchase;

class PurchaseInfo {

    private Double price;
    private String currencyCode;

    public PurchaseInfo(Double price, String currencyCode) {
        this.price = price;
        this.currencyCode = currencyCode;
    }

}
