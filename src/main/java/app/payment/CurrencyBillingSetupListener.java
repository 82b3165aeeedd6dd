/*
 * Reacts to the Play Billing connection that PaymentCurrency starts for a single product. When the
 * connection is ready, it asks for that product's in-app details and hands the answer to
 * ProductPriceResultListener. A lost connection or a failed setup instead broadcasts an auth 0
 * result on PaymentCurrency.paymentAction and stops the service.
 */
package app.payment;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.crashlytics.internal.model.ImmutableList;
import com.velmerex.softstarsdk.PaymentCurrency;

public final class CurrencyBillingSetupListener implements BillingClientStateListener {

    public final PaymentCurrency currency;
    public final String productId;

    public CurrencyBillingSetupListener(PaymentCurrency currency, String productId) {
        this.currency = currency;
        this.productId = productId;
    }

    @Override
    public void onBillingServiceDisconnected() {
        Intent intent = new Intent();
        // The result is a JSON string with auth 0 and a fixed description, the same shape that the
        // other payment results use.
        intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"查詢品項連線錯誤\"}");
        intent.setAction(PaymentCurrency.paymentAction);
        currency.sendBroadcast(intent);
        currency.stopSelf();
    }


    @Override
    public void onBillingSetupFinished(@NonNull BillingResult billingResult) {

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            // The list holds only the one product id this listener was built with, queried as a
            // one-time in-app product rather than a subscription.
            ImmutableList<QueryProductDetailsParams.Product> productList = ImmutableList.from(
                    QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(productId)
                            .setProductType(BillingClient.ProductType.INAPP)
                            .build());
            QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder().setProductList(productList).build();
            currency.billingClient.queryProductDetailsAsync(params, new ProductPriceResultListener(currency));
        } else {
            // Any setup response code other than OK ends up here and gets its own auth 0
            // description instead of the disconnect one.
            Intent intent = new Intent();
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"無使用Goole帳號登入,無法取得幣別\"}");
            intent.setAction(PaymentCurrency.paymentAction);
            currency.sendBroadcast(intent);
            currency.stopSelf();
        }
    }
}
