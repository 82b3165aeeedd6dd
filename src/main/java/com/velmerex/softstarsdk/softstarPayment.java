/*
 * Shows a payment web page in a full-screen WebView and closes again when the flow ends. onCreate
 * reads game, server, character and channel values from the launching intent, picks the uid and
 * token saved for the current login type, signs them with an md5 hash, and loads the test or live
 * page with all of them in the query string. The JavaScript bridge and the cancel listener both
 * get this activity. showDialog shows a message whose OK button exits through PaymentExitListener.
 * A returning request with code 100 finishes the activity.
 */
package com.velmerex.softstarsdk;

import app.payment.PayWebViewClient;
import app.payment.PaymentCancelListener;
import app.payment.PaymentExitListener;
import app.payment.PaymentResultBridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.security.MessageDigest;

public class softstarPayment extends Activity
{
    /**
     * Adding the host app's package name gives each app that embeds the SDK its own action string.
     */
    public static final String PAYMENT_RESULT_ACTION = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.packageName;
    /**
     * This is read once, when the instance is built, and picks the test or live host in onCreate.
     */
    public final boolean useTestServer = AnalyticsApplication.isDebug();
    public String pendingMessage = "";

    public WebView webView;
    public Button cancelButton;
    public String gameId;
    public String uid;
    public String token;
    public String serverId;

    /**
     * Used as the channel only when the intent has no "PayTag" extra; it is also part of the
     * signed string.
     */
    public String payTag = "G";

    public String cardPayId;
    public String characterName;

    @Override
    public final void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout and view ids are looked up by name at runtime; getIdentifier returns 0 when a
        // name is not found.
        setContentView(getResources().getIdentifier("sdk_payment_layout", "layout", getPackageName()));

        int webViewRes = getResources().getIdentifier("webView", "id", getPackageName());
        int btnCancelRes = getResources().getIdentifier("btnCancel", "id", getPackageName());

        webView = findViewById(webViewRes);
        cancelButton = findViewById(btnCancelRes);

        // The activity must be started with extras, because getExtras() is dereferenced here
        // without a null check.
        gameId = getIntent().getExtras().getString( "GAME_ID" );

        // uid stored for the current login type
        SharedPreferences preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // Login type 4 reads the keys with no suffix, 7, 10 and 13 read "_7", "_10" and "_13", and
        // any other value, including the default 0, reads "_0". For example, LoginType 10 gives
        // "Uid_10" and "Token_10". A missing key gives "".
        uid  = (loginType == 4?preferences.getString("Uid", ""):
                (loginType == 7?preferences.getString("Uid_7", ""):
                        (loginType == 10?preferences.getString("Uid_10", ""):
                                (loginType == 13?preferences.getString("Uid_13", ""):preferences.getString("Uid_0", "")))));

        token  = (loginType == 4?preferences.getString("Token", ""):
                (loginType == 7?preferences.getString("Token_7", ""):
                (loginType == 10?preferences.getString("Token_10", ""):
                        (loginType == 13?preferences.getString("Token_13", ""):preferences.getString("Token_0", "")))));

        Bundle extras = getIntent().getExtras();
        serverId = extras.getString("server_id");

        String chaname = extras.getString("chaname");
        payTag = extras.getString("PayTag", payTag);
        cardPayId = extras.getString("CardPayID");

        // This is seconds, not milliseconds. The same value goes into both the sign and timecall,
        // so the two must stay in step.
        String timeStamp = String.valueOf(System.currentTimeMillis() / 1000L);

        String tokenKey = "YOUR_SIGN_KEY";

        // The order uid, key, game id, timestamp, pay tag defines the signature; a null field is
        // appended as "null".
        String checkCode = uid + tokenKey + gameId + timeStamp + payTag;

        // lowercase hex md5 of the check code
        String sign = "";
        MessageDigest md = null;
        // If hashing throws, sign stays "" and the page is still loaded.
        try {
            md = MessageDigest.getInstance("md5");
            md.update(checkCode.getBytes());

            byte[] byteData = md.digest();
            StringBuffer hexString = new StringBuffer();

            for (int i = 0; i < byteData.length; i++) {
                // Each of the 16 digest bytes becomes two hex digits, so the lowercased sign is 32
                // characters.
                hexString.append(String.format("%02X", byteData[i]));

            }

            sign = hexString.toString().toLowerCase();

        } catch (Exception e) {}


        // The string starts with "?" so it can be appended straight to the page path.
        StringBuilder postData = new StringBuilder();
        postData.append("?Uid=").append(uid).append("&GameID=").append(gameId);
        postData.append("&ChannelID=").append(payTag).append("&ServerID=").append(serverId);
        postData.append("&chaname=").append(chaname).append("&PaySite=Mobile");
        postData.append("&Toek=").append(token);
        postData.append("&timecall=").append(timeStamp).append("&CardPayID=").append(cardPayId);
        postData.append("&sign=").append(sign);

        // Passing true also clears disk files, so each payment page is fetched fresh.
        webView.clearCache(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach this bridge as "objResult"; this works only because JavaScript was
        // enabled on the line above.
        webView.addJavascriptInterface(new PaymentResultBridge(this), "objResult");
        webView.setWebViewClient(new PayWebViewClient());
        webView.loadUrl((useTestServer ? "https://pay-test.example/mobile_main" : "https://pay.example/mobile_main") + postData.toString());
        cancelButton.setOnClickListener(new PaymentCancelListener(this));

    }

    /**
     * Not cancelable, so the dialog can only be closed with OK, which hands the activity to
     * PaymentExitListener.
     */
    public static void showDialog(softstarPayment payment, String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(payment);
        dialogBuilder.setTitle("遊戲儲值").setMessage(message)
                .setCancelable(false)
                .setNegativeButton("OK", new PaymentExitListener(payment));

        dialogBuilder.create().show();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes are ignored, and resultCode and data are never read.
        if(requestCode == 100) finish();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
    }
}
