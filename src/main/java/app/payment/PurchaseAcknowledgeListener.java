/*
 * After the billing service answers an acknowledge request, recreates the subscription screen and
 * shows a dialog with the result's debug message, whatever the response code was.
 */
package app.payment;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.Subscription;

public final class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {

    public final Subscription subscription;

    public PurchaseAcknowledgeListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        subscription.recreate();
        subscription.showDialog("handlePurchases", billingResult.getDebugMessage());
    }
}
