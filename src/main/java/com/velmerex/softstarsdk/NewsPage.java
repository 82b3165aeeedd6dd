/*
 * Full-screen web page that shows either a fans page or a news page for one game id. onCreate
 * reads GAME_ID and fansflag from the intent extras and calls one of the two loaders. Each loader
 * POSTs to a test or live endpoint with the game id appended and parses the JSON reply. When auth
 * equals 1, it loads the URL from desc into the WebView; otherwise it shows a toast. Back finishes
 * with RESULT_OK.
 */
package com.velmerex.softstarsdk;

import app.payment.NoRedirectWebViewClient;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Toast;

import com.koushikdutta.ion.Ion;

import org.json.JSONObject;

public class NewsPage extends Activity {

    public WebView webView;
    public String fansUrl, newsUrl, gameId, baseUrl;
    /**
     * Fixed once per instance from AnalyticsApplication.isDebug(); true selects the test host in
     * both loaders.
     */
    public final boolean useTestServer = AnalyticsApplication.isDebug();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getResources().getIdentifier("newspage", "layout", getPackageName()));
        webView = findViewById(getResources().getIdentifier("webViewpage", "id", getPackageName()));
        Intent intent = getIntent();
        // getExtras returns null when the intent carries none, so callers must supply GAME_ID for
        // the getString calls below.
        Bundle extras = intent.getExtras();
        gameId = extras.getString("GAME_ID");
        String fansflag = extras.getString("fansflag");
        // Only the exact string fansflag selects the fans page; null or any other value loads the
        // news page.
        if(  "fansflag".equals(fansflag) ) {
            loadFansPage(gameId);
        } else{
            loadNewsPage(gameId);
        }
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    public final void loadFansPage(String gameId) {
        if (useTestServer) {
            baseUrl = "https://test.sdk-api.example/auth_sdk/FansUrl/";
        } else {
            baseUrl = "https://sdk-api.example/auth_sdk/FansUrl/";
        }
        // The request has no body and the game id is the last path segment; for example, game id
        // 12 posts to the FansUrl path ending in /12.
        Ion.with(getApplicationContext())
                .load("POST", baseUrl + gameId)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        String auth = json.getString("auth");
                        if (Integer.valueOf(auth) == 1) {
                            fansUrl = json.getString("desc");
                            // The client is set before loadUrl so that it already applies to the
                            // first page load.
                            webView.setWebViewClient(new NoRedirectWebViewClient());
                            webView.loadUrl(fansUrl);
                        } else {
                            // When auth is not 1, desc carries the server's message and is shown
                            // as is.
                            String message = json.getString("desc");
                            Toast.makeText(NewsPage.this, message, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public final void loadNewsPage(String gameId) {
        if (useTestServer) {
            baseUrl = "https://test.sdk-api.example/auth_sdk/SDK_NewsUrl/";
        } else {
            baseUrl = "https://sdk-api.example/auth_sdk/SDK_NewsUrl/";
        }
        Ion.with(getApplicationContext())
                .load("POST", baseUrl + gameId)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        JSONObject json = new JSONObject(result);
                        String auth = json.getString("auth");
                        // Same flow as the fans loader, except that a reply with auth other than 1
                        // shows a fixed toast instead of desc.
                        if (Integer.valueOf(auth) == 1) {
                            newsUrl = json.getString("desc");
                            webView.setWebViewClient(new NoRedirectWebViewClient());
                            webView.loadUrl(newsUrl);
                        } else {
                            Toast.makeText(NewsPage.this, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        Toast.makeText(NewsPage.this, "讀取最新消息頁面失敗", Toast.LENGTH_LONG).show();
                    }
                });
    }
}
