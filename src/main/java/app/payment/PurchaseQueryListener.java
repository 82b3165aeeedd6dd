/*
 * Chooses between finishing an existing purchase and starting a new one. If the first owned
 * purchase's first product is the item being paid for, the purchases are verified and in-app
 * purchases are queried again for logging. Otherwise the prepared billing flow is launched.
 */
package app.payment;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.velmerex.softstarsdk.IngamePayment;

import java.util.List;

public final class PurchaseQueryListener implements PurchasesResponseListener {

    public final IngamePayment payment;
    public final List products;
    public final BillingFlowParams flowParams;

    public PurchaseQueryListener(IngamePayment payment, List productDetails, BillingFlowParams flowParams) {
        this.payment = payment;
        this.products = productDetails;
        this.flowParams = flowParams;
    }

    @Override
    public final void onQueryPurchasesResponse(BillingResult result, List list) {
        // A failed query neither verifies nor launches the flow, so the payment stops here.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Only the first purchase is compared. An empty list, or one led by another product,
            // leads to a new purchase.
            if (list.size() > 0 && ((String) ((Purchase) list.get(0)).getProducts().get(0)).equals(payment.payId)) {
                payment.verifyPurchases(list);
                QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
                payment.billingClient.queryPurchasesAsync(params, new PurchasesLogListener());
            } else {
                payment.billingClient.launchBillingFlow(payment, flowParams);
            }
        }
    }
}
