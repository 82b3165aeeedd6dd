/*
 * Closes the HamiWebview screen once the web view finishes loading the result page. The URL must
 * match exactly, so a query string or fragment keeps the screen open.
 */
package app.payment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velmerex.softstarsdk.HamiWebview;

public final class HamiResultWebViewClient extends WebViewClient {
    public final HamiWebview webview;

    public HamiResultWebViewClient(HamiWebview webview) {
        this.webview = webview;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        if (url.equals("https://hamigame.e7play.com/result.html")) {
            webview.finish();
        }
    }
}
