/*
 * Receives a Play Billing purchase query result. The handler stores nothing, changes no state, and
 * passes neither the billing result nor the purchase list onward.
 */
package app.payment;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;
import java.util.Objects;

public final class PurchasesLogListener implements PurchasesResponseListener {
    @Override
    public final void onQueryPurchasesResponse(@NonNull BillingResult billingResult, @NonNull List<Purchase> purchases) {
        Objects.toString(purchases);
    }
}
