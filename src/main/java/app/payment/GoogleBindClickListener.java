/*
 * Click handler that starts Google sign-in from the AccountBind activity, asking for the account's
 * email, and returns the result to that activity's onActivityResult under its requestCode.
 */
package app.payment;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.velmerex.softstarsdk.AccountBind;

public final class GoogleBindClickListener implements View.OnClickListener {
    public final AccountBind accountBind;

    @Override
    public final void onClick(View view) {
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();

        // Each click builds a new client and stores it on the activity, replacing any earlier one.
        accountBind.googleSignInClient = GoogleSignIn.getClient(accountBind, gso);
        Intent signInIntent = accountBind.googleSignInClient.getSignInIntent();
        accountBind.startActivityForResult(signInIntent, accountBind.requestCode);
    }

    public GoogleBindClickListener(AccountBind accountBind) {
        this.accountBind = accountBind;
    }
}
