/*
 * Handles the server's answer to a purchase check in the CheckPurchase service. An auth of 1
 * creates the billing client, only if none exists, and starts its connection with a
 * BillingStateListener. An auth of 0 stops the service, and so does an unparsable result, a
 * missing auth key or a non-numeric auth.
 */
package app.payment;

import com.android.billingclient.api.BillingClient;
import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.CheckPurchase;

import org.json.JSONObject;

public final class PurchaseCheckCallback implements FutureCallback<String> {
    public final CheckPurchase checkPurchase;

    @Override
    public final void onCompleted(Exception ex, String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            String authString = jsonObject.getString("auth");
            // Any other auth number, such as 2, matches neither branch and leaves the service
            // running.
            if (Integer.parseInt(authString) == 1) {
                jsonObject.getString("desc");
                // When a client already exists, nothing more happens, so no second connection or
                // query is started.
                if (checkPurchase.billingClient == null) {
                    checkPurchase.billingClient =
                            BillingClient.newBuilder(checkPurchase)
                                    .enablePendingPurchases()
                                    .setListener(checkPurchase.purchaseListener)
                                    .build();
                    checkPurchase.billingClient.startConnection(new BillingStateListener(this));
                }
            } else if (Integer.parseInt(authString) == 0) {
                jsonObject.getString("desc");
                checkPurchase.stopSelf();
            }
        } catch (Exception e) {
            e.toString();
            checkPurchase.stopSelf();
        }
    }

    public PurchaseCheckCallback(CheckPurchase checkPurchase) {
        super();
        this.checkPurchase = checkPurchase;
    }
}
