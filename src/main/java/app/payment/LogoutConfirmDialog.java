package app.payment;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.velmerex.softstarsdk.AccountManager;
import com.velmerex.softstarsdk.AnalyticsApplication;

public final class LogoutConfirmDialog extends ConfirmDialog {
    public LogoutCallback accountListener;
    public Button cancelButton;
    public Button okButton2;
    public final Activity activity2;
    public final String title2;
    public final String message2;
    public int negativeCancelId;
    public int negativeOkId;

    static {
        String tag = AnalyticsApplication.TAG;
    }

    @Override
    public final void onClick(View view) {
        LogoutCallback listener = this.accountListener;
        if (listener != null) {
            if (view == okButton2) {
                ((AccountManager) listener).sendLogoutResult();
                dismiss();
                activity2.finish();
            } else if (view == cancelButton) {
                listener.getClass();
                dismiss();
            }
        }
    }

    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        int showalerttxtID = activity2.getResources().getIdentifier("showalert", "layout", activity2.getPackageName());
        int titletxtID = activity2.getResources().getIdentifier("texttitle", "id", activity2.getPackageName());
        int msgtxtID = activity2.getResources().getIdentifier("textmessage", "id", activity2.getPackageName());
        this.negativeOkId = activity2.getResources().getIdentifier("negativeok", "id", activity2.getPackageName());
        setContentView(showalerttxtID);
        ((TextView) findViewById(titletxtID)).setText(title2);
        ((TextView) findViewById(msgtxtID)).setText(Html.fromHtml("<font color='#FF7F27'>" + message2 + "</font>"));
        okButton2 = findViewById(negativeOkId);
        okButton2.setOnClickListener(this);
        this.negativeCancelId = activity2.getResources().getIdentifier("negativecancel", "id", activity2.getPackageName());
        int nonetxtID = activity2.getResources().getIdentifier("nonetext", "id", activity2.getPackageName());
        cancelButton = findViewById(negativeCancelId);
        cancelButton.setVisibility(0);
        cancelButton.setOnClickListener(this);
        ((TextView) findViewById(nonetxtID)).setVisibility(4);
    }

    public LogoutConfirmDialog(Activity activity, String message) {
        super(activity, "登出遊戲帳號", message);
        this.activity2 = activity;
        this.title2 = "登出遊戲帳號";
        this.message2 = message;
    }
}
