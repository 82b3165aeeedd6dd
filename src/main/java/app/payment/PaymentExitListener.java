/*
 * Dialog button listener that closes the payment activity; the pressed button is ignored, so any
 * button wired to it exits.
 */
package app.payment;

import android.content.DialogInterface;

import com.velmerex.softstarsdk.softstarPayment;

public final class PaymentExitListener implements DialogInterface.OnClickListener {

    public final softstarPayment payment;


    public PaymentExitListener(softstarPayment payment) {
        this.payment = payment;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        this.payment.finish();
    }
}
