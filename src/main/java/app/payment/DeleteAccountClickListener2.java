package app.payment;

import android.view.View;

import com.velmerex.softstarsdk.DeleteAccount;

import java.io.UnsupportedEncodingException;

public final class DeleteAccountClickListener2 implements View.OnClickListener {

    public final DeleteAccount account;

    public DeleteAccountClickListener2(DeleteAccount account) {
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
