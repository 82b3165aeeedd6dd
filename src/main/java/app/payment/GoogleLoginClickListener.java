/*
 * Starts Google sign-in from sdk_login's login screen, then disables that screen's login buttons.
 * The result returns to sdk_login's onActivityResult under request code 30678.
 */
package app.payment;

import android.view.View;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.velmerex.softstarsdk.sdk_login;

public final class GoogleLoginClickListener implements View.OnClickListener {

    public final sdk_login loginActivity;

    public GoogleLoginClickListener(sdk_login loginActivity) {
        this.loginActivity = loginActivity;
    }

    @Override
    public final void onClick(View v) {
        // getIdentifier returns 0 when the app defines no default_web_client_id string; in that
        // case no ID token is requested and only the email scope is added.
        int googleWebId = loginActivity.getResources().getIdentifier("default_web_client_id", "string", loginActivity.getPackageName());
        GoogleSignInOptions gso = googleWebId != 0 ?
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestIdToken(loginActivity.getString(googleWebId))
                        .requestEmail()
                        .build() :
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .requestEmail()
                        .build();
        GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(loginActivity, gso);
        loginActivity.startActivityForResult(googleSignInClient.getSignInIntent(), 30678);
        loginActivity.disableLoginButtons();
    }
}
