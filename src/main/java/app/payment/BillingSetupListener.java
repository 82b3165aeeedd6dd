/*
 * Drives a subscription purchase once the billing client connects. It looks up the subscription
 * product and starts the billing flow with that product's first offer. Setup failure, a failed
 * details query and an empty result all go through fail into the subscription screen's
 * onPurchasesUpdated with a null purchase list, so the screen handles every error in one place.
 */
package app.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.velmerex.softstarsdk.IngamePayment;
import com.velmerex.softstarsdk.Subscription;

import java.util.Collections;

public final class BillingSetupListener implements BillingClientStateListener {

    public final Subscription subscription;

    public BillingSetupListener(Subscription subscription) {
        this.subscription = subscription;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // A failed connection ends in the screen's own billing error dialog
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            fail(billingResult);
            return;
        }
        // The subscription is bought with its offer; the billing flow's outcome reaches onPurchasesUpdated
        subscription.billingClient.queryProductDetailsAsync(IngamePayment.productParams(subscription.itemId, BillingClient.ProductType.SUBS),
                (result, productDetails) -> {
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        fail(result);
                    } else if (productDetails.isEmpty()) {
                        // An OK response with no products is turned into an ITEM_UNAVAILABLE
                        // result, so the screen still gets a failure code to act on.
                        fail(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.ITEM_UNAVAILABLE).build());
                    } else {
                        // Only the first returned product is used, and only its first subscription
                        // offer. That offer's token decides which offer the flow buys.
                        ProductDetails details = productDetails.get(0);
                        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                .setProductDetailsParamsList(Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
                                        .setProductDetails(details)
                                        .setOfferToken(details.getSubscriptionOfferDetails().get(0).getOfferToken())
                                        .build()))
                                .build();
                        subscription.billingClient.launchBillingFlow(subscription, flowParams);
                    }
                });
    }

    /**
     * Posts to the UI thread because it closes the progress dialog and calls the screen's purchase
     * handler. The dialog is dismissed before the handler runs.
     */
    private void fail(BillingResult billingResult) {
        subscription.runOnUiThread(() -> {
            subscription.progressDialog.dismiss();
            subscription.onPurchasesUpdated(billingResult, null);
        });
    }

    /**
     * Disconnection is not handled, and no retry follows.
     */
    @Override
    public final void onBillingServiceDisconnected() {
    }
}
