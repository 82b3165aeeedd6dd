/*
 * Answers a Play Billing product query for PaymentCurrency. It broadcasts a JSON result on
 * paymentAction, carrying the first product's price currency code on success or an error message
 * otherwise. It then stops the service in both cases.
 */
package app.payment;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.velmerex.softstarsdk.PaymentCurrency;

import java.util.List;
import java.util.Objects;

public final class ProductPriceResultListener implements ProductDetailsResponseListener {

    public final PaymentCurrency currency;

    public ProductPriceResultListener(PaymentCurrency currency) {
        this.currency = currency;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {
        list.toString();
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first product is read; its one-time purchase offer must exist, as
            // requireNonNull throws otherwise.
            String currencyCode = Objects.requireNonNull((list.get(0).getOneTimePurchaseOfferDetails())).getPriceCurrencyCode();
            // The result follows the auth/desc shape used by the other payment replies, e.g. auth
            // 1 and desc TWD for a product priced in that currency.
            String json = "{\"auth\":\"1\",\"desc\":\"" + currencyCode + "\"}";
            Intent intent = new Intent();
            intent.putExtra("RESULT", json);
            intent.setAction(PaymentCurrency.paymentAction);
            currency.sendBroadcast(intent);
            currency.stopSelf();

        } else {
            Intent intent = new Intent();
            intent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"查詢品項錯誤\"}");
            intent.setAction(PaymentCurrency.paymentAction);
            currency.sendBroadcast(intent);
            currency.stopSelf();
        }
    }
}
