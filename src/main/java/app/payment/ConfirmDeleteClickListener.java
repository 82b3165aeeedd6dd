package app.payment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.velmerex.softstarsdk.DeleteAccount;

/**
 * The button of DeleteAccount's "deleted" page: signs the deleted account out, forgets its login so
 * the next login does not reuse it, tells the game the player is logged out and closes the screen.
 */
public final class ConfirmDeleteClickListener implements View.OnClickListener {

    public final DeleteAccount account;
    public final GoogleSignInAccount googleAccount;

    public ConfirmDeleteClickListener(DeleteAccount account, GoogleSignInAccount googleAccount) {
        this.account = account;
        this.googleAccount = googleAccount;
    }

    @Override
    public void onClick(View view) {
        if (googleAccount != null) {
            account.signInClient.signOut();
        }
        LoginManager.getInstance().logOut();

        SharedPreferences prefs = account.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = prefs.getInt("LoginType", 0);
        String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : loginType == 10 ? "_10" : loginType == 13 ? "_13" : "_0";
        prefs.edit().remove("Uid" + suffix).remove("Guid" + suffix).remove("AccID" + suffix)
                .remove("Token" + suffix).remove("RecoveryID" + suffix).apply();
        prefs.edit().putBoolean("SDK_LOGIN", false).apply();

        Intent intent = new Intent();
        intent.putExtra("LogOut", "Success");
        intent.setAction(DeleteAccount.LOGOUT_ACTION);
        intent.setPackage(account.getPackageName());
        account.sendBroadcast(intent);
        account.finish();
    }
}
