/*
 * Unbound service that opens a Play Billing connection for one product id. onStartCommand reads
 * QUERY_ID from the intent extras and builds a BillingClient with pending purchases enabled and
 * this service as the purchase listener. It then starts the connection with a
 * CurrencyBillingSetupListener that is given the service and the product id. onPurchasesUpdated
 * reacts only to a user cancel, broadcasting a fixed JSON result on paymentAction and stopping the
 * service; onDestroy ends the connection.
 */
package com.velmerex.softstarsdk;

import app.payment.CurrencyBillingSetupListener;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class PaymentCurrency extends Service implements PurchasesUpdatedListener {

    /**
     * Suffixed with AnalyticsApplication.packageName, so a receiver must register for exactly this
     * string.
     */
    public static final String paymentAction = "com.softstarSDK.SDK_PAYMENTCURRENCY_" + AnalyticsApplication.packageName;
    /**
     * Null until the first start command, which is why onDestroy checks it before ending the
     * connection.
     */
    public BillingClient billingClient;

    public PaymentCurrency() {
    }

    @Override
    public final IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is only started.
        return null;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (billingClient != null) {
            billingClient.endConnection();
        }
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        Bundle bundle = intent.getExtras();
        // QUERY_ID must be present in the extras; the value is only handed on to the setup
        // listener.
        String productId = bundle.getString("QUERY_ID");
        // Create the BillingClient.
        billingClient = BillingClient.newBuilder(this)
                .enablePendingPurchases()
                .setListener(this)
                .build();
        // Connection setup continues asynchronously in the listener, so this method returns before
        // billing is ready.
        BillingClientStateListener billingClientStateListener = new CurrencyBillingSetupListener(this, productId);
        // start a connection
        billingClient.startConnection(billingClientStateListener);
        return super.onStartCommand(intent, 3, startId);
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult, @Nullable List<Purchase> purchases) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            // purchases are not handled by this query service
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
            Intent cancelIntent = new Intent();
            // RESULT holds a JSON string with auth 0 and an escaped desc, the same auth/desc shape
            // the server replies in this package use.
            cancelIntent.putExtra("RESULT", "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
            cancelIntent.setAction(paymentAction);
            sendBroadcast(cancelIntent);
            // Stopping the service triggers onDestroy, which ends the billing connection.
            stopSelf();
        } else if (responseCode == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
                || responseCode == BillingClient.BillingResponseCode.DEVELOPER_ERROR
                || responseCode == BillingClient.BillingResponseCode.ERROR
                || responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED
                || responseCode == BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED
                || responseCode == BillingClient.BillingResponseCode.ITEM_NOT_OWNED
                || responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED
                || responseCode == BillingClient.BillingResponseCode.SERVICE_TIMEOUT) {
            // Other billing errors are not reported
        }
    }
}
