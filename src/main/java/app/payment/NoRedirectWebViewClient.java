package app.payment;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 指定 WebView 中出現的 Link 不會自動呼叫系統瀏覽器,而在 WebView 中繼續
 */

public final class NoRedirectWebViewClient extends WebViewClient {
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        return false;
    }
}
