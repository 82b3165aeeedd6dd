/*
 * Handles the result of connecting the billing client for an in-game payment. A successful
 * connection goes on to the product query. A failed one hides the loading layout, broadcasts a
 * failure result and shows an error dialog.
 */
package app.payment;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.velmerex.softstarsdk.IngamePayment;

public final class BillingRetryListener implements BillingClientStateListener {

    public final IngamePayment payment;

    public BillingRetryListener(IngamePayment payment) {
        this.payment = payment;
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        // Any response code other than OK counts as a failure. The steps run in order: hide the
        // loading view, notify receivers by broadcast, then show the dialog.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            payment.runOnUiThread(() -> payment.loadingLayout.setVisibility(View.INVISIBLE));
            Intent intent = new Intent();
            // Failed result
            String failed_result = "{\"auth\":\"0\",\"desc\":\"\\u7db2\\u8def\\u6216\\u4ed8\\u6b3e\\u5e33\\u6236\\u7570\\u5e38\"}";

            // Receivers of the payment-result action read the JSON under the RESULT extra, and
            // auth "0" is the failure value this code sends.
            intent.putExtra("RESULT", failed_result);
            intent.setAction(IngamePayment.ACTION_PAYMENT_RESULT);
            payment.sendBroadcast(intent);

            payment.runOnUiThread(() -> payment.showErrorDialog("儲值錯誤", "請檢查網路連線或付款帳戶是否登入。"));
        } else {
            payment.queryProduct();
        }
    }

    /**
     * A dropped connection is ignored here, so nothing reconnects or reports it.
     */
    @Override
    public final void onBillingServiceDisconnected() {
    }
}
