/*
 * Logs a purchase to three analytics services once the product's details arrive. It reads the
 * first product's one-time price and turns the formatted price into a number. It then logs that
 * number and the currency code to the Facebook logger, AppsFlyer and Firebase. Nothing is logged
 * when the response is not OK.
 */
package app.payment;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velmerex.softstarsdk.IngamePayment;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class ProductDetailsListener implements ProductDetailsResponseListener {

    public final IngamePayment payment;

    public ProductDetailsListener(IngamePayment payment) {
        this.payment = payment;
    }

    @Override
    public final void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productdetailsList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // get(0) throws when the list is empty. requireNonNull throws when the product has no
            // one-time offer details.
            String formattedPrice = Objects.requireNonNull(productdetailsList.get(0).getOneTimePurchaseOfferDetails()).getFormattedPrice();
            String currencyCode = Objects.requireNonNull(productdetailsList.get(0).getOneTimePurchaseOfferDetails()).getPriceCurrencyCode();
            // The price comes from the text after the "$". "NT$1,490.00" splits into "NT" and
            // "1,490.00", the comma is removed, and 1490.0 is parsed. "$4.99" gives an empty first
            // part and 4.99. A formatted price with no "$" leaves the price at 0.0.
            String[] price_CN = formattedPrice.split("\\$");
            double price = 0.0;
            int l = price_CN.length;
            String currency = price_CN[0];
            String number = price_CN.length > 1 ? price_CN[1] : "";
            String productType = productdetailsList.get(0).getProductType();
            if (price_CN.length > 1) {
                price_CN[1] = price_CN[1].replace(",", "");
                price = Double.parseDouble(price_CN[1]);
            }

            // facebook
            payment.facebookLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance(currencyCode));

            // appsflyer
            AppsFlyerLib.getInstance().setCurrencyCode(currencyCode);
            HashMap<String, Object> eventValue = new HashMap<>();
            // AppsFlyer gets the same values twice: once as its standard purchase event and once
            // under an event named by the pay id. The revenue is narrowed to float.
            eventValue.put(AFInAppEventParameterName.REVENUE, (float) price);
            eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, productdetailsList.get(0).getProductType());
            eventValue.put(AFInAppEventParameterName.CONTENT_ID, payment.payId);
            eventValue.put(AFInAppEventParameterName.CURRENCY, currencyCode);
            AppsFlyerLib.getInstance().logEvent(payment, AFInAppEventType.PURCHASE, eventValue);
            AppsFlyerLib.getInstance().logEvent(payment, payment.payId, eventValue);

            // firebase
            Bundle firebaseBundle = new Bundle();
            // Firebase likewise logs the bundle under its add-payment-info event, and again with
            // the pay id as the event name.
            firebaseBundle.putString(FirebaseAnalytics.Param.CURRENCY, currencyCode);
            firebaseBundle.putString(FirebaseAnalytics.Param.ITEM_ID, payment.payId);
            firebaseBundle.putString(FirebaseAnalytics.Param.PAYMENT_TYPE, productdetailsList.get(0).getProductType());
            firebaseBundle.putDouble(FirebaseAnalytics.Param.VALUE, price);
            payment.analytics.logEvent(FirebaseAnalytics.Event.ADD_PAYMENT_INFO, firebaseBundle);
            payment.analytics.logEvent(payment.payId, firebaseBundle);
        }
    }
}
