/*
 * Background service that looks for a Google Play purchase left unfinished. onStartCommand reads
 * the game and server ids, sets up the Facebook and Firebase loggers and posts to the backend's
 * check endpoint. verifyPurchase sends a bought purchase to the backend for verification and
 * consumes and reports it when granted. It then broadcasts the outcome on purchaseAction and stops
 * the service. Precondition: billingClient must already be built and connected before
 * verifyPurchase sees a grant.
 */
package com.velmerex.softstarsdk;

import app.payment.PurchaseAnalyticsListener;
import app.payment.PurchaseCheckCallback;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;

// 未完成的 Google Play 儲值檢查(補儲)
public class CheckPurchase extends Service {

    /**
     * Built once when the class loads, from AnalyticsApplication.packageName, so the Application's
     * onCreate must have set that field first; receivers must listen on this same string.
     */
    public static final String purchaseAction = "com.softstarSDK.SDK_CHECKPURCHASED_" + AnalyticsApplication.packageName;
    /**
     * Read once per service instance; a debuggable build uses the test check endpoint.
     */
    public final boolean useTestServer = AnalyticsApplication.isDebug();
    public BillingClient billingClient;
    // No billing flow is launched from here: updates are only read
    public final PurchasesUpdatedListener purchaseListener = (billingResult, purchases) -> billingResult.getDebugMessage();
    public AppEventsLogger fbLogger;
    public FirebaseAnalytics firebaseAnalytics;
    public String gameId, serverId;

    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // GAME_ID and server_id are required extras; they are kept in fields because
        // verifyPurchase sends them to the backend again.
        Bundle extras = intent.getExtras();
        gameId = extras.getString("GAME_ID");
        serverId = extras.getString("server_id");
        fbLogger = AppEventsLogger.newLogger(this);
        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Ask the game's backend whether a check applies to this player; PurchaseCheckCallback goes on to Play Billing.
        IngamePayment.backend(getApplicationContext(), useTestServer
                        ? "https://mpay-ts.gamesvc.example/fac_service/CheckPurchase/"
                        : "https://mpay.gamesvc.example/fac_service/CheckPurchase/", gameId, serverId)
                .asString()
                .setCallback(new PurchaseCheckCallback(this));
        // With START_NOT_STICKY, the system does not restart the service after its process is
        // killed.
        return START_NOT_STICKY;
    }

    // The game's backend checks the purchase and grants it; only then is it consumed and reported as paid.
    public final void verifyPurchase(Purchase purchase) {
        // A pending or unspecified purchase stops the service without any broadcast.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            stopSelf();
            return;
        }
        IngamePayment.verify(getApplicationContext(), purchase, gameId, serverId)
                .asString()
                .setCallback((e, result) -> {
                    // The backend's reply is forwarded unchanged, whether auth is 1 or not; only a
                    // reply that fails to parse is replaced.
                    String answer = result;
                    try {
                        if (Integer.parseInt(new JSONObject(result).getString("auth")) == 1) {
                            // A failed consume leaves the purchase owned: the next check finds and verifies it again.
                            billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
                                    (billingResult, purchaseToken) -> billingResult.getDebugMessage());
                            // Only the first product is looked up, for PurchaseAnalyticsListener,
                            // and this query runs alongside the consume rather than after it.
                            billingClient.queryProductDetailsAsync(IngamePayment.productParams(purchase.getProducts().get(0), BillingClient.ProductType.INAPP),
                                    new PurchaseAnalyticsListener(this));
                        }
                    } catch (Exception ex) {
                        answer = "{\"auth\":\"0\",\"desc\":\"補儲驗證錯誤,請洽客服\"}";
                    }
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", answer);
                    intent.setAction(purchaseAction);
                    intent.setPackage(getPackageName());
                    sendBroadcast(intent);
                    // The service stops once the result is broadcast, even while the consume and
                    // the product query are still running.
                    stopSelf();
                });
    }
}
