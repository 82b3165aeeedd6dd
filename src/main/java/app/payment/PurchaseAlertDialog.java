/*
 * Full-screen black alert shown during an in-game purchase, with a title, a message and one OK
 * button loaded from the "showalert_purch" layout by resource name. OK dismisses the
 * IngamePayment's loading dialog and finishes that activity. Back or a touch outside dismisses
 * this dialog and finishes the host activity.
 */
package app.payment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velmerex.softstarsdk.IngamePayment;

public final class PurchaseAlertDialog extends Dialog implements android.view.View.OnClickListener {
    /**
     * Must be an IngamePayment, because onClick casts it; while it is null, the OK button does
     * nothing.
     */
    public PaymentCallback payment;
    public android.widget.Button okButton;
    /**
     * Both are read once in onCreate, so they must be set before the dialog is first shown; later
     * changes don't reach the text views.
     */
    public String title, message;
    public final android.app.Activity activity;

    @Override
    public final void onClick(View view) {
        PaymentCallback callback = payment;
        if (callback != null && view == okButton) {
            ((IngamePayment) callback).loadingDialog.dismiss();
            ((IngamePayment) callback).finish();
        }

    }

    public PurchaseAlertDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        dismiss();
        activity.finish();
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int showAlertPurchID = activity.getResources().getIdentifier("showalert_purch", "layout", activity.getPackageName());

        setContentView(showAlertPurchID);
        this.okButton = findViewById(activity.getResources().getIdentifier("okbtn", "id", activity.getPackageName()));
        this.okButton.setOnClickListener(this);
        ((android.widget.TextView) findViewById(activity.getResources().getIdentifier("texttitle", "id", activity.getPackageName()))).setText(title);
        ((android.widget.TextView) findViewById(activity.getResources().getIdentifier("textmessage", "id", activity.getPackageName()))).setText(message);
        Drawable drawable = new ColorDrawable(Color.BLACK);
        // The black background and MATCH_PARENT size make the dialog cover the whole screen.
        getWindow().setBackgroundDrawable(drawable);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            activity.finish();
        }

        // Returns false for every event, including the outside touch it acts on.
        return false;
    }
}
