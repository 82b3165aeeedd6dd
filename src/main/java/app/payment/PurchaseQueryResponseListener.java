/*
 * Receives the owned in-app purchases found by BillingStateListener's query. It reaches
 * CheckPurchase through BillingStateListener and then PurchaseCheckCallback. It verifies only the
 * first purchase in the list, and stops the service when the list is empty.
 */
package app.payment;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.velmerex.softstarsdk.CheckPurchase;

import java.util.List;
import java.util.Objects;

public final class PurchaseQueryResponseListener implements PurchasesResponseListener {
    public final BillingStateListener owner;

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List purchases) {
        billingResult.getDebugMessage();
        Objects.toString(purchases);
        purchases.size();
        if ((purchases.size() > 0)) {
            String action = CheckPurchase.purchaseAction;
            // Later purchases in the list are not passed on, and the raw list element is cast to
            // Purchase.
            owner.owner.checkPurchase.verifyPurchase((Purchase) purchases.get(0));
        } else {
            owner.owner.checkPurchase.stopSelf();
        }
    }

    public PurchaseQueryResponseListener(BillingStateListener owner) {
        super();
        this.owner = owner;
    }
}
