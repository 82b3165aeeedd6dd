/*
 * Replaces sdk_login's content with a new JavaScript-enabled WebView and points it at the Steam
 * OpenID sign-in page. The app_name string serves as both the realm and the return host. The
 * WebView is kept in sdk_login.webView, and its redirects are watched by an OpenIdRedirectClient
 * built with the same realm.
 */
package app.payment;

import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import com.velmerex.softstarsdk.sdk_login;

/**
 * Opens the Steam OpenID page for sdk_login. OpenIdRedirectClient logs in as type 13 when the page
 * redirects back to the realm.
 */
public final class SteamLoginClickListener implements View.OnClickListener {
    public final sdk_login login;

    public SteamLoginClickListener(sdk_login login) {
        this.login = login;
    }

    @Override
    public final void onClick(View v) {
        login.webView = new WebView(login);
        //開啟 javascript
        login.webView.getSettings().setJavaScriptEnabled(true);
        String packageName = login.getPackageName();
        String realm = "";
        int resId = login.getResources().getIdentifier("app_name", "string", packageName);
        // A missing app_name resource throws here, before the screen is replaced.
        if (resId == 0) {
            throw new IllegalArgumentException("Invalid resource ID for string: app_name");
        }
        try {
            realm = login.getString(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        login.setContentView(login.webView);
        String url = "https://steamcommunity.com/openid/login?openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&openid.identity=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=checkid_setup&openid.ns=http://specs.openid.net/auth/2.0&openid.realm=https://" + realm + "&openid.return_to=https://" + realm + "/signin/";
        login.webView.setWebViewClient(new OpenIdRedirectClient(login, realm));
        login.webView.loadUrl(url);
    }
}
