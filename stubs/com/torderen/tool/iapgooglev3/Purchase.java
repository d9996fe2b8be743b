// Stand-in for the billing helper's purchase record: the sku the in-memory store holds as owned.
package com.torderen.tool.iapgooglev3;

public class Purchase {
    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
