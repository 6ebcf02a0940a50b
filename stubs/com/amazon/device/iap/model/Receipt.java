// Stand-in for the Amazon in-app purchasing SDK (it needs the Amazon store app, not to be had here).
package com.amazon.device.iap.model;

public class Receipt {
    private final String sku;
    private final String receiptId;

    public Receipt(String sku, String receiptId) {
        this.sku = sku;
        this.receiptId = receiptId;
    }

    public String getSku() { return sku; }

    public String getReceiptId() { return receiptId; }
}
