/*
 * Shows a terms dialog with a header image chosen by policy type, a scrollable message and an OK
 * button that only dismisses it. All layout, view and drawable ids are resolved by name when the
 * dialog is created.
 */
package app.payment;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class ScrollTermsDialog extends Dialog implements View.OnClickListener {
    public Button okButton;
    public final Context context;
    /**
     * 1 selects the user policy image and 2 the private policy image. Any other value leaves the
     * message, scroll area and OK button as the layout defines them.
     */
    public final int policyType;
    public int okButtonId;
    public final String message;

    public ScrollTermsDialog(Context context, int policyType, String message) {
        super(context);
        this.context = context;
        this.policyType = policyType;
        this.message = message;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getIdentifier returns 0 for a name the package lacks. A missing layout makes
        // setContentView fail, and a missing view id makes the lookups below find nothing.
        int layoutId = context.getResources().getIdentifier("showalert_up", "layout", getContext().getPackageName());
        int textUserId = context.getResources().getIdentifier("text_user", "id", getContext().getPackageName());
        int textMessageId = context.getResources().getIdentifier("text_message", "id", getContext().getPackageName());
        okButtonId = context.getResources().getIdentifier("button_ok", "id", getContext().getPackageName());
        int userPolicyId = context.getResources().getIdentifier("userpolicy", "drawable", getContext().getPackageName());
        int privatePolicyId = context.getResources().getIdentifier("privatepolicy", "drawable", getContext().getPackageName());
        int scrollTermsId = context.getResources().getIdentifier("scroll_terms", "id", getContext().getPackageName());

        setContentView(layoutId);
        // Replaces the default window background with a transparent one, so only the layout's own
        // drawing shows.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView user = findViewById(textUserId);
        switch (policyType) {
            case 1:
                user.setBackgroundResource(userPolicyId);
                break;
            case 2:
                user.setBackgroundResource(privatePolicyId);
                break;
            default:
                // unknown policy type: leave the dialog unfilled
                return;
        }

        TextView text_Msg = findViewById(textMessageId);
        // The scroll area, message and button are made visible here, so they appear only after a
        // known policy type has set the header image.
        findViewById(scrollTermsId).setVisibility(View.VISIBLE);
        text_Msg.setVisibility(View.VISIBLE);
        text_Msg.setText(message);
        okButton = findViewById(okButtonId);
        okButton.setVisibility(View.VISIBLE);
        okButton.setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        // Any click dismisses the dialog; the listener is set only on the OK button.
        dismiss();
    }
}
