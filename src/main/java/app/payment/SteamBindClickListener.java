/*
 * Replaces the bind screen's content with a JavaScript-enabled web view and opens the Steam OpenID
 * login. The app's app_name string serves as both the realm and the host of the return address.
 * SteamBindWebViewClient then watches for that host.
 */
package app.payment;

import android.content.res.Resources;
import android.view.View;
import android.webkit.WebView;

import com.velmerex.softstarsdk.AccountBind;

public final class SteamBindClickListener implements View.OnClickListener {
    public final AccountBind bind;

    public SteamBindClickListener(AccountBind bind) {
        this.bind = bind;
    }

    @Override
    public final void onClick(View v) {
        bind.webView = new WebView(bind);
        //開啟 javascript
        bind.webView.getSettings().setJavaScriptEnabled(true);
        String packageName = bind.getPackageName();
        String realm = "";
        int resId = bind.getResources().getIdentifier("app_name", "string", packageName);
        // A missing app_name resource throws out of onClick. If reading the string fails later,
        // realm stays empty and the URL has no host.
        if (resId == 0) {
            throw new IllegalArgumentException("Invalid resource ID for string: app_name");
        }
        try {
            realm = bind.getString(resId);
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
        }
        bind.setContentView(bind.webView);
        // return_to points at the /signin/ path on the realm host, which is the address the web
        // view client waits for.
        String url = "https://steamcommunity.com/openid/login?openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select&openid.identity=http://specs.openid.net/auth/2.0/identifier_select&openid.mode=checkid_setup&openid.ns=http://specs.openid.net/auth/2.0&openid.realm=https://" + realm + "&openid.return_to=https://" + realm + "/signin/";
        bind.webView.loadUrl(url);
        bind.webView.setWebViewClient(new SteamBindWebViewClient(bind, realm));
    }
}
