/*
 * Binds a Facebook account to the player's game account through AccountBind, which receives every
 * outcome. Cancelling shows a message. An error shows a message, and a failed authorization first
 * logs out of Facebook. A successful login starts an asynchronous Graph "me" request with the new
 * access token. Its answer saves the Facebook id and email in the "Preference" settings and then
 * calls bindFacebook with that id.
 */
package app.payment;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.AccessToken;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.velmerex.softstarsdk.AccountBind;

import org.json.JSONObject;

public final class FacebookBindCallback implements FacebookCallback {

    public final AccountBind accountBind;

    @Override
    public final void onCancel() {
        this.accountBind.showMessage("Facebook\u767b\u5165", "\u53d6\u6d88");
    }

    @Override
    public final void onError(FacebookException error) {
        // Logging out happens only for an authorization failure while an access token exists,
        // which clears that session; every error, of either kind, still shows the same message
        // below.
        if (error instanceof FacebookAuthorizationException) {
            if (AccessToken.getCurrentAccessToken() != null) {
                LoginManager.getInstance().logOut();
            }
        }
        this.accountBind.showMessage("Facebook\u7d81\u5b9a",
                "\u60a8\u5df2\u767b\u5165\u4e0d\u540cfacebook\u5e33\u865f\uff0c\u8acb\u518d\u6309\u4e00\u6b21FB\u5e33\u865f\u7d81\u5b9a\u3002");
    }

    @Override
    public final void onSuccess(Object result) {
        fetchFacebookProfile(((LoginResult)result));
    }

    public final void fetchFacebookProfile(final LoginResult loginResult) {
        // The profile is fetched with the token from this login, not the current global token;
        // onCompleted runs later, after executeAsync returns.
        GraphRequest request = GraphRequest.newMeRequest(
                loginResult.getAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        String email= "";
                        String id="";
                        // On a failed request the JSON object is not read; the message carries the
                        // Graph error code, sub-code and text.
                        if (response.getError() != null){
                            String message = "錯誤:CC:" + response.getError().getErrorCode() + ",SC:" + response.getError().getSubErrorCode() + ",Message:" + response.getError().getErrorMessage();
                            accountBind.showMessage("Facebook\u7d81\u5b9a", message);
                        } else {
                            // optString gives "" for a missing key, so a profile without email
                            // stores an empty FBEmail and binding still goes ahead.
                            email = object.optString("email");
                            id = object.optString("id");

                            SharedPreferences sharedPref = accountBind.getSharedPreferences("Preference", Context.MODE_PRIVATE);
                            sharedPref.edit().putString("FBID",id).apply();
                            sharedPref.edit().putString("FBEmail",email).apply();

                            accountBind.bindFacebook(id);
                        }
                    }
                });
        request.executeAsync();
    }

    public FacebookBindCallback(AccountBind accountBind) {
        this.accountBind = accountBind;
    }
}
