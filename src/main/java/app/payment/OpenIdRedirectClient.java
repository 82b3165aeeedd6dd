/*
 * Watches a login WebView for the OpenID redirect back to the game's sign-in host. When a page
 * starts on the host named by targetUrl, loading stops and verify() posts the response back to
 * Steam. A confirmed response logs in with the extracted ID; anything else goes back through
 * onBackPressed.
 */
package app.payment;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.velmerex.softstarsdk.sdk_login;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class OpenIdRedirectClient extends WebViewClient {
    public final sdk_login loginActivity;
    public final String targetUrl;

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        // Every page start, not only the matching one, sets the activity title to the URL.
        loginActivity.setTitle(url);
        
        Uri uri = Uri.parse(url);
        // The authority is the host plus any port, so a redirect with an explicit port does not
        // match. targetUrl is lowercased here but used unchanged in the return_to check.
        if (targetUrl.toLowerCase().equals(uri.getAuthority())) {
            // 網址的 authority 對應到 targetUrl 時停止載入
            loginActivity.webView.stopLoading();

            // Steam 確認這份回應後才以它的 OpenID 登入；取消或未通過時回到登入畫面
            verify(loginActivity, uri, targetUrl, (e, openId) -> {
                if (openId != null) {
                    loginActivity.requestLogin(openId, 13, "", "");
                } else {
                    loginActivity.onBackPressed();
                }
            });
        }
    }

    /**
     * Asks Steam (check_authentication) whether it signed this OpenID response, and checks that the response
     * returns to the realm's sign-in page. Hands on the last segment of openid.identity as the OpenID, or null.
     */
    public static void verify(Context context, Uri uri, String realm, FutureCallback<String> callback) {
        Map<String, List<String>> params = new HashMap<>();
        // Each parameter keeps only its first value, which is what getQueryParameter returns.
        for (String name : uri.getQueryParameterNames()) {
            params.put(name, Collections.singletonList(uri.getQueryParameter(name)));
        }
        // This is put after the copy so it replaces any mode copied from the redirect.
        params.put("openid.mode", Collections.singletonList("check_authentication"));
        Ion.with(context).load("POST", "https://steamcommunity.com/openid/login").setBodyParameters(params).asString()
                .setCallback((e, result) -> {
                    // Both conditions must hold, and a failed request leaves result null, which
                    // yields null. For example, an identity ending in /id/12345 yields 12345.
                    boolean valid = result != null && result.contains("is_valid:true")
                            && ("https://" + realm + "/signin/").equals(uri.getQueryParameter("openid.return_to"));
                    // 取 openid.identity 網址的最後一個 segment 作為 OpenID
                    callback.onCompleted(e, valid ? Uri.parse(uri.getQueryParameter("openid.identity")).getLastPathSegment() : null);
                });
    }

    public OpenIdRedirectClient(sdk_login loginActivity, String targetUrl) {
        super();
        this.loginActivity = loginActivity;
        this.targetUrl = targetUrl;
    }
}
