/*
 * Shows a one-button alert over an activity, with its layout and views looked up by resource name.
 * Tapping OK runs an action supplied by the caller. Pressing back or touching outside closes both
 * the dialog and the host activity.
 */
package app.payment;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class ConfirmDialog extends Dialog implements View.OnClickListener {

    public Button okButton;
    /**
     * Set by the caller after construction and before the user taps OK. When it is null, tapping
     * OK does nothing.
     */
    public CheckedAction callback;
    public final Activity activity;
    public final String title, message;
    public int okButtonId;

    public ConfirmDialog(Activity activity, String title, String message) {
        super(activity);
        this.activity = activity;
        this.title = title;
        this.message = message;
    }

    /**
     * Back closes the dialog and then finishes the host activity as well.
     */
    @Override
    public final void onBackPressed() {
        super.onBackPressed();
        dismiss();
        activity.finish();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
            dismiss();
            activity.finish();
        }
        // Returns false, so the touch is not reported as consumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        // Only the OK button triggers the action. An UnsupportedEncodingException from it is
        // printed and nothing else happens.
        if (callback != null && v == okButton) {
            try {
                callback.execute();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The title bar must be removed before super.onCreate and setContentView, because a window
        // feature cannot be requested once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // Ids are resolved by name at run time. getIdentifier gives 0 for a missing name, and then
        // setContentView or the view lookups below fail.
        int layoutId = activity.getResources().getIdentifier("showalert", "layout", activity.getPackageName());
        int textTitleId = activity.getResources().getIdentifier("texttitle", "id", activity.getPackageName());
        int textMessageId = activity.getResources().getIdentifier("textmessage", "id", activity.getPackageName());
        int buttonOkId = activity.getResources().getIdentifier("negativeok", "id", activity.getPackageName());

        setContentView(layoutId);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        ((TextView) findViewById(textTitleId)).setText(title);
        ((TextView) findViewById(textMessageId)).setText(message);
        okButton = findViewById(okButtonId = buttonOkId);
        okButton.setOnClickListener(this);
    }
}
