package app.payment;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmerex.softstarsdk.sdk_login;

public final class OpenIdRedirectClient extends WebViewClient {
    public final sdk_login loginActivity;
    public final String targetUrl;

    @Override
    public final void onPageStarted(WebView webView, String url, Bitmap favicon) {
        loginActivity.setTitle(url);
        
        Uri uri = Uri.parse(url);
        if (targetUrl.toLowerCase().equals(uri.getAuthority())) {
            // 網址的 authority 對應到 targetUrl 時停止載入
            loginActivity.webView.stopLoading();

            // 取 openid.identity 網址的最後一個 segment 作為 OpenID
            Uri openIdUri = Uri.parse(uri.getQueryParameter("openid.identity"));
            String openId = openIdUri.getLastPathSegment();

            loginActivity.requestLogin(openId, 13, "", "");
        }
    }

    public OpenIdRedirectClient(sdk_login loginActivity, String targetUrl) {
        super();
        this.loginActivity = loginActivity;
        this.targetUrl = targetUrl;
    }
}
