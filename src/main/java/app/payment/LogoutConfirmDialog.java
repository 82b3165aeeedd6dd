/*
 * Confirmation dialog for logging out, built on ConfirmDialog with a fixed title. onCreate looks
 * up the "showalert" layout and its views by resource name, fills in the title and message, and
 * wires OK and cancel to onClick. OK reports the logout through accountListener, closes the dialog
 * and finishes the host activity. Cancel only closes the dialog.
 */
package app.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class LogoutConfirmDialog extends ConfirmDialog {
    public LogoutCallback accountListener;
    public Button cancelButton;
    public int negativeCancelId;
    public int negativeOkId;

    @Override
    public final void onClick(View view) {
        LogoutCallback listener = this.accountListener;
        // With no accountListener set, neither button does anything and the dialog stays open.
        if (listener != null) {
            if (view == okButton) {
                listener.sendLogoutResult();
                dismiss();
                activity.finish();
            } else if (view == cancelButton) {
                dismiss();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Resources are found by name at run time, so the layout must define texttitle,
        // textmessage, negativeok, negativecancel and nonetext.
        int layoutId = activity.getResources().getIdentifier("showalert", "layout", activity.getPackageName());
        int textTitleId = activity.getResources().getIdentifier("texttitle", "id", activity.getPackageName());
        int textMessageId = activity.getResources().getIdentifier("textmessage", "id", activity.getPackageName());
        this.negativeOkId = activity.getResources().getIdentifier("negativeok", "id", activity.getPackageName());
        // The message is wrapped in an HTML font tag and then parsed, so any markup inside the
        // message is rendered too.
        setContentView(layoutId);
        ((TextView) findViewById(textTitleId)).setText(title);
        ((TextView) findViewById(textMessageId)).setText(Html.fromHtml("<font color='#FF7F27'>" + message + "</font>"));
        okButton = findViewById(negativeOkId);
        okButton.setOnClickListener(this);
        this.negativeCancelId = activity.getResources().getIdentifier("negativecancel", "id", activity.getPackageName());
        int noneTextId = activity.getResources().getIdentifier("nonetext", "id", activity.getPackageName());
        cancelButton = findViewById(negativeCancelId);
        // Shows the shared layout's cancel button and hides its nonetext view, for this two-button
        // use.
        cancelButton.setVisibility(View.VISIBLE);
        cancelButton.setOnClickListener(this);
        ((TextView) findViewById(noneTextId)).setVisibility(View.INVISIBLE);
    }

    public LogoutConfirmDialog(Activity activity, String message) {
        super(activity, "登出遊戲帳號", message);
    }
}
