/*
 * After a purchase, takes the product details returned by Play Billing and reports the first
 * product's price and currency to the purchase's fbLogger, AppsFlyer and Firebase Analytics. The
 * numeric price is parsed out of the formatted price string, and each service receives the same
 * amount and currency code.
 */
package app.payment;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmerex.softstarsdk.CheckPurchase;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class PurchaseAnalyticsListener implements ProductDetailsResponseListener {

    public final CheckPurchase purchase;

    public PurchaseAnalyticsListener(CheckPurchase purchase) {
        this.purchase = purchase;
    }

    @Override
    public void onProductDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<ProductDetails> list) {

        billingResult.getResponseCode();


        Objects.toString(list);

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            String price = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();

            String currencyCode = Objects.requireNonNull(list.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();

            // Splitting on the dollar sign separates prefix and amount: NT$1,490.00 gives NT and
            // 1,490.00, and removing commas then yields 1490.0.
            String[] currencyPrice = price.split("\\$");

            int i = currencyPrice.length;
            String symbol = currencyPrice[0];
            String productType = list.get(0).getProductType();
            double priceTotal = 0.0;
            // A price with no dollar sign, such as €4.99, gives one part, so the value stays 0.0.
            if (currencyPrice.length > 1) {
                currencyPrice[1] = currencyPrice[1].replace(",", "");
                priceTotal = Double.parseDouble(currencyPrice[1]);
            }

            // Currency.getInstance needs a valid ISO 4217 code, which Play supplies as the price
            // currency code.
            purchase.fbLogger.logPurchase(BigDecimal.valueOf(priceTotal), Currency.getInstance(currencyCode));

            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);

            Map<String, Object> eventValues = new HashMap<>();
            // AppsFlyer gets the revenue as a float and the product type and id as content fields.
            eventValues.put("af_revenue", (float) priceTotal);
            eventValues.put("af_content_type", list.get(0).getProductType());
            eventValues.put("af_content_id", list.get(0).getProductId());
            eventValues.put("af_currency", currencyCode);
            AppsFlyerLib.getInstance().logEvent(purchase, AFInAppEventType.PURCHASE, eventValues);

            // The same values are logged a second time with a null event name.
            AppsFlyerLib.getInstance().logEvent(purchase, null, eventValues);


            Bundle fireBaseAnalytics = new Bundle();
            fireBaseAnalytics.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
            fireBaseAnalytics.putString(FirebaseAnalytics.Param.ITEM_ID, list.get(0).getProductId());
            fireBaseAnalytics.putString(FirebaseAnalytics.Param.PAYMENT_TYPE, list.get(0).getProductType());
            fireBaseAnalytics.putDouble(FirebaseAnalytics.Param.VALUE, priceTotal);
            // Firebase receives the bundle twice: as the standard add-payment-info event and as an
            // event named after the product id.
            purchase.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, fireBaseAnalytics);
            purchase.firebaseAnalytics.logEvent(list.get(0).getProductId(), fireBaseAnalytics);


        } else {
            billingResult.getDebugMessage();
        }
    }
}
