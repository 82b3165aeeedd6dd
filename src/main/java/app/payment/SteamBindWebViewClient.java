/*
 * Watches the Steam login web view for the return redirect to the realm host and checks the OpenID
 * response through OpenIdRedirectClient. On success it posts a signed bind request carrying the
 * Steam id to the account server, and the reply goes to SteamBindCallback. A failed or cancelled
 * check backs out of the bind screen.
 */
package app.payment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.koushikdutta.ion.Ion;
import com.velmerex.softstarsdk.AccountBind;

import java.net.URLEncoder;

public final class SteamBindWebViewClient extends WebViewClient {

    public final AccountBind activity;
    public final String authority;

    public SteamBindWebViewClient(AccountBind activity, String authority) {
        this.activity = activity;
        this.authority = authority;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        activity.setTitle(url);
        Uri uri = Uri.parse(url);

        // The realm is compared in lower case, so a realm with capitals still matches a lower-case
        // host. Loading of the return page is stopped before verification begins.
        if (uri.getAuthority().equals(authority.toLowerCase())) {
            activity.webView.stopLoading();
            // Steam 確認這份回應後才綁定它的 OpenID；取消或未通過時關閉綁定畫面
            OpenIdRedirectClient.verify(activity, uri, authority, (e, steamId64) -> {
                if (steamId64 != null) {
                    bindSteam(steamId64);
                } else {
                    activity.onBackPressed();
                }
            });
        }
    }

    private void bindSteam(String steamId64) {
        String uid = activity.getUid();
        String accId = activity.getAccId();
        String token = activity.getToken();
        String language = activity.preferences.getString("language", "zh-TW");
        // The timestamp is in seconds. The sign is the MD5 of the encoded account id, uid, game
        // key, timestamp and token, in that order. The body sends the same encoded id and
        // timestamp, so those fields must stay in step with the sign.
        long timeStamp = System.currentTimeMillis() / 1000;
        String encodedAccId = URLEncoder.encode(accId);
        String sign = AccountBind.md5(encodedAccId + uid + "YOUR_GAME_KEY" + timeStamp + token);

        // isTestServer picks the test or production bind endpoint, and the choice is also stored
        // on the activity.
        activity.bindUrl = activity.isTestServer ? "https://test-api.example/auth_sdk/accBind/" : "https://api.example/auth_sdk/accBind/";

        Ion.with(activity)
                .load("POST", activity.bindUrl)
                .setBodyParameter("GameID", activity.gameId)
                .setBodyParameter("AccID", encodedAccId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("BindUid", steamId64)
                .setBodyParameter("PartID", "Steam")
                .setBodyParameter("Email", "")
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(timeStamp))
                .setBodyParameter("sign", sign)
                .setBodyParameter("locale", language)
                .asString().setCallback(new SteamBindCallback(activity));
    }
}
