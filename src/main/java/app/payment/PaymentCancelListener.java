/*
 * Cancel button handler for the payment screen. It broadcasts an auth "0" JSON result with a
 * cancellation description on softstarPayment.PAYMENT_RESULT_ACTION, then finishes that activity,
 * so the result is sent before the screen closes.
 */
package app.payment;

import android.content.Intent;
import android.view.View;

import com.velmerex.softstarsdk.softstarPayment;

public final class PaymentCancelListener implements android.view.View.OnClickListener {
    public final softstarPayment payment;

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        String result = "{\"auth\":\"0\",\"desc\":\"Payment has been cancelled.\"}";
        intent.putExtra("RESULT", result);
        intent.setAction(softstarPayment.PAYMENT_RESULT_ACTION);
        payment.sendBroadcast(intent);
        payment.finish();
    }

    public PaymentCancelListener(softstarPayment payment) {
        super();
        this.payment = payment;
    }
}
