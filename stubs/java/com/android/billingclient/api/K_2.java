// Stand-in for Play Billing's obfuscated SKU query result K_2: b() lists the product ids that were asked for.
package com.android.billingclient.api;

import java.util.List;

public class K_2 {
    private final List<String> ids;

    public K_2(List<String> ids) {
        this.ids = ids;
    }

    public List<String> b() {
        return ids;
    }
}
