/*
 * WebViewClient that passes each finished page load on to the default WebViewClient handling.
 */
package app.payment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public final class PayWebViewClient extends WebViewClient {
    @Override
    public final void onPageFinished(WebView view, String url) {
        url.contains("http://mpay.studio.example/pay/google/askpay");
        super.onPageFinished(view, url);
    }
}
