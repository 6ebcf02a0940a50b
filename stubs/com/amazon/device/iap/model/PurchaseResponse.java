// Stand-in for the Amazon in-app purchasing SDK (it needs the Amazon store app, not to be had here).
package com.amazon.device.iap.model;

public class PurchaseResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public RequestStatus getRequestStatus() { return status; }

    public Receipt getReceipt() { return receipt; }
}
