/*
 * Connection listener for the Play Billing client that CheckPurchase builds. When setup succeeds,
 * it queries owned in-app purchases and hands the list to PurchaseQueryResponseListener. When
 * setup fails, it broadcasts an auth "0" JSON result on CheckPurchase.purchaseAction and stops the
 * service. A disconnect also stops the service.
 */
package app.payment;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velmerex.softstarsdk.CheckPurchase;

public final class BillingStateListener implements BillingClientStateListener {
    public final PurchaseCheckCallback owner;

    @Override
    public final void onBillingServiceDisconnected() {
        // A dropped connection ends the check; no reconnect is attempted here.
        owner.checkPurchase.stopSelf();
    }

    @Override
    public final void onBillingSetupFinished(@NonNull BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the INAPP product type is queried, so subscriptions are not part of the check.
            QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
            PurchasesResponseListener listener = new PurchaseQueryResponseListener(this);
            owner.checkPurchase.billingClient.queryPurchasesAsync(params, listener);
        } else {
            billingResult.getDebugMessage();

            String result = "{\"auth\":\"0\",\"desc\":\"\\u7121\\u4f7f\\u7528Goole\\u5e33\\u865f\\u767b\\u5165,\\u7121\\u6cd5\\u81ea\\u52d5\\u88dc\\u5132\"}";
            Intent intent = new Intent();
            intent.putExtra("RESULT", result);
            intent.setAction(CheckPurchase.purchaseAction);
            owner.checkPurchase.sendBroadcast(intent);
            // The broadcast goes out before stopSelf, so receivers get the result before the
            // service ends.
            owner.checkPurchase.stopSelf();
        }
    }

    public BillingStateListener(PurchaseCheckCallback owner) {
        super();
        this.owner = owner;
    }
}
