/*
 * Forwards a button click to DeleteAccount.requestDeleteAccount. An UnsupportedEncodingException
 * from that call is only printed, and the click is not handled further.
 */
package app.payment;

import android.view.View;

import com.velmerex.softstarsdk.DeleteAccount;

import java.io.UnsupportedEncodingException;

public final class DeleteRequestClickListener implements View.OnClickListener {

    public final DeleteAccount account;

    public DeleteRequestClickListener(DeleteAccount account) {
        this.account = account;
    }

    @Override
    public void onClick(View view) {
        try {
            this.account.requestDeleteAccount();
        } catch (UnsupportedEncodingException exception) {
            exception.printStackTrace();
        }
    }
}
