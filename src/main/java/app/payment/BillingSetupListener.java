package app.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.Subscription;

public final class BillingSetupListener implements BillingClientStateListener {

    public final Subscription subscription;

    public BillingSetupListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // A failed connection ends in the screen's own billing error dialog
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            subscription.runOnUiThread(() -> {
                subscription.progressDialog.dismiss();
                subscription.onPurchasesUpdated(billingResult, null);
            });
        }
    }

    @Override
    public final void onBillingServiceDisconnected() {
    }
}
