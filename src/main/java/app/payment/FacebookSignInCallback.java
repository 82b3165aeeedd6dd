/*
 * Handles the outcome of a Facebook login started from sdk_login. On success it asks the Graph API
 * for the user's profile, stores the id and email in the "Preference" file and logs in with type
 * 4. On cancel or error it re-enables the login buttons and logs Facebook out, and an error also
 * shows a dialog.
 */
package app.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velmerex.softstarsdk.sdk_login;

public final class FacebookSignInCallback implements FacebookCallback<LoginResult> {
    public final sdk_login login;

    public final void handleLoginResult(LoginResult loginResult) {
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                (object, response) -> {
                    // On a Graph error nothing is stored, no login is sent and no message is
                    // shown.
                    if (response.getError() == null) {
                        String email = object.optString("email");
                        String id = object.optString("id");
                        SharedPreferences sharedPreferences = login.getSharedPreferences("Preference", Context.MODE_PRIVATE);
                        sharedPreferences.edit().putString("FBID", id).apply();
                        sharedPreferences.edit().putString("FBEmail", email).apply();

                        // 以 Facebook 帳號登入
                        login.requestLogin(id, 4, "", email);
                    }
                }
        );

        // The fields parameter limits the Graph response to id, name and email; name is requested
        // but not read here.
        Bundle bundle = new Bundle();
        bundle.putString("fields", "id,name,email");
        request.setParameters(bundle);
        request.executeAsync();
    }

    @Override
    public final void onSuccess(LoginResult loginResult) {
        handleLoginResult(loginResult);
    }

    @Override
    public final void onCancel() {
        // 啟用登入按鈕
        login.enableLoginButtons();
        // Unlike onError, this logs out without first checking for a current token.
        LoginManager.getInstance().logOut();
    }

    @Override
    public final void onError(FacebookException error) {
        login.enableLoginButtons();
        // The cached token is cleared only when one exists, so the next attempt starts a fresh
        // Facebook login.
        if (AccessToken.getCurrentAccessToken() != null) {
            LoginManager.getInstance().logOut();
        }
        String message = "錯誤:" + error.getMessage();
        // A key hash mismatch gets a short fixed message; any other error shows its raw text after
        // a prefix.
        if (error.getMessage().contains("Invalid key hash")) {
            login.showInfoDialog("Facebook登入", "錯誤: key hash 錯誤");
        } else {
            login.showInfoDialog("Facebook登入", message);
        }
    }

    public FacebookSignInCallback(sdk_login login) {
        super();
        this.login = login;
    }
}
