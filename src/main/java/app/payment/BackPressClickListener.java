/*
 * Forwards any click on its view to the account-deletion screen's onBackPressed, so the view acts
 * like the system back key.
 */
package app.payment;

import android.view.View;

import com.velmerex.softstarsdk.DeleteAccount;

public final class BackPressClickListener implements View.OnClickListener {

    public final DeleteAccount account;

    public BackPressClickListener(DeleteAccount account) {
        this.account = account;
    }

    @Override
    public void onClick(View view) {
        this.account.onBackPressed();
    }
}
