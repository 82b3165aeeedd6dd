/*
 * Opens the DeleteAccount screen from the account manager and finishes the manager, so the manager
 * is no longer on the back stack.
 */
package app.payment;

import android.content.Intent;
import android.view.View;

import com.velmerex.softstarsdk.AccountManager;
import com.velmerex.softstarsdk.DeleteAccount;

public final class DeleteAccountClickListener implements View.OnClickListener {

    public final AccountManager manager;

    public DeleteAccountClickListener(AccountManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onClick(View v) {
        Intent intent = new Intent();
        intent.setClass(manager, DeleteAccount.class);
        manager.startActivity(intent);
        manager.finish();
    }
}
