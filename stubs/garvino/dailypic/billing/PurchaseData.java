// Stand-in for the Play billing client: the Play store can't be had here.
package garvino.dailypic.billing;

public class PurchaseData {
    private final boolean success;

    PurchaseData(boolean success) { this.success = success; }

    public boolean isSuccess() { return success; }
}
