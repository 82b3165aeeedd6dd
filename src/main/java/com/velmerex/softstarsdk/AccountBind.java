/*
 * Shows a full-screen panel that links the logged-in account to Facebook, Google, Steam or a phone
 * number. It reads the account id, uid and token from the "Preference" shared preferences,
 * choosing each key by the stored LoginType. Facebook login results reach onActivityResult through
 * callbackManager. Google sign-in results arriving with requestCode 30678 go to bindGoogle. Both
 * bind methods POST a signed request with Ion to the accBind endpoint and, when auth is 1, write
 * SGAccID, AccWSGFlag and PartnerName back to preferences. showMessage and execute share the
 * dialog field, so confirming a message dialog dismisses the one created last.
 */
package com.velmerex.softstarsdk;

import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.FacebookBindCallback;
import app.payment.GoogleBindClickListener;
import app.payment.SteamBindClickListener;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements CheckedAction so the activity itself can be assigned as a ConfirmDialog callback in
 * showMessage.
 */
public class AccountBind extends Activity implements CheckedAction {

    public static final int NO_REQUEST = 0;
    public String gameId;
    /**
     * Stays null until the Facebook button is tapped; onActivityResult forwards results to it only
     * when it is set.
     */
    public CallbackManager callbackManager = null;
    public LoginManager loginManager;
    /**
     * Fixed when the activity is constructed and used by both bind methods to choose between the
     * test and production URL.
     */
    public final boolean isTestServer = AnalyticsApplication.isDebug();
    /**
     * Overwritten on every bind call rather than set once.
     */
    public String bindUrl;
    public Button facebookBindButton, phoneBindButton, googleBindButton, steamBindButton;
    public WebView webView;
    public SharedPreferences preferences;
    public GoogleSignInClient googleSignInClient;
    /**
     * The same name as the onActivityResult parameter, which is why that method compares against
     * this.requestCode.
     */
    public final int requestCode = 30678;
    /**
     * Holds only the most recent dialog from showMessage; execute dismisses whatever this points
     * to at that moment.
     */
    public ConfirmDialog dialog;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //-----------------------------全螢幕 address bar不見----------------------------------------
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏標題
        // The no-title request above must come before setContentView, or Android throws when the
        // feature is requested after content is set.
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //設定全螢幕
        this.getWindow().getDecorView().setSystemUiVisibility( 5894);
        //---------------------------------------------------------------------------------------------
        int bindLayoutId = getResources().getIdentifier("accountbind", "layout", getPackageName());
        // The layout is found by name at runtime; getIdentifier returns 0 when no resource by that
        // name exists in the package.
        setContentView(bindLayoutId);
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // Keeps the activity open when the user touches outside it, so it closes only through the
        // X button, the back key or a bind flow.
        setFinishOnTouchOutside(false);

        // Ids are looked up by name, and findViewById returns null for a missing one. Only the
        // close button is null-checked, so the four bind buttons must exist in the layout because
        // their listeners are set unconditionally.
        int facebookBindButtonId = getResources().getIdentifier("btnFBbind", "id", getPackageName());
        int phoneBindButtonId = getResources().getIdentifier("btnPhonebind", "id", getPackageName());
        int closeButtonId = getResources().getIdentifier("closeBtn", "id", getPackageName());
        int googleBindButtonId = getResources().getIdentifier("btnGooglebind", "id", getPackageName());
        int steamBindButtonId = getResources().getIdentifier("btnSteambind", "id", getPackageName());
        facebookBindButton = findViewById(facebookBindButtonId);
        phoneBindButton = findViewById(phoneBindButtonId);
        googleBindButton = findViewById(googleBindButtonId);
        steamBindButton = findViewById(steamBindButtonId);
        Button closeBtn = findViewById(closeButtonId);//X
        if (closeBtn != null) {//按X回上一頁
            // The X button takes the same path as the back key.
            closeBtn.setOnClickListener(v -> onBackPressed());
        }
        preferences = this.getSharedPreferences("Preference", MODE_PRIVATE);
        // Defaults to an empty string when GameID was never stored, so the equals check below
        // cannot hit a null.
        gameId = this.getSharedPreferences("Preference", MODE_PRIVATE).getString("GameID", "");

        // Games with id "NAC" get no phone binding, so that button is removed from the layout
        // entirely.
        if (gameId.equals("NAC")){ //NAC 沒有phone綁定
            phoneBindButton.setVisibility(View.GONE);
        }

        // PartID is stored before login starts. A new CallbackManager with a FacebookBindCallback
        // is registered on each tap, and the login result comes back through onActivityResult.
        facebookBindButton.setOnClickListener(v -> {
            preferences.edit().putString("PartID", "FaceBook").apply();
            // Create a callbackManager to handle the login responses.
            callbackManager = CallbackManager.Factory.create();
            loginManager = LoginManager.getInstance();
            loginManager.registerCallback(callbackManager, new FacebookBindCallback(this));
            List<String> permissionNeeds = Arrays.asList("public_profile", "email");


            //this loginManager helps you eliminate adding a LoginButton to your UI
            loginManager.logInWithReadPermissions(AccountBind.this, permissionNeeds);
        });
        // Phone binding is handed to PhoneLogin with Bind=true and the current GameID, and this
        // panel closes so the back key does not return to it.
        phoneBindButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.putExtra("GameID", gameId);
            intent.putExtra("Bind", true);
            intent.setClass(AccountBind.this, PhoneLogin.class);
            startActivity(intent);
            finish();
        });
        // Google and Steam clicks are handled by separate listener classes that receive this
        // activity.
        googleBindButton.setOnClickListener(new GoogleBindClickListener(this));
        steamBindButton.setOnClickListener(new SteamBindClickListener(this));
    }


    /**
     * Maps LoginType to the key holding the account id. For example, 7 gives "AccID_7" and 4 gives
     * the unsuffixed "AccID". Any unlisted value, such as 3, keeps the default "AccID_0". Returns
     * an empty string when the chosen key is absent.
     */
    public final String getAccId(){
        SharedPreferences prefs = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String accID = "AccID_0";
        switch (prefs.getInt("LoginType", 0)){
            case 0:
                accID = "AccID_0";
                break;
            case 4:
                accID = "AccID";
                break;
            case 7:
                accID = "AccID_7";
                break;
            case 10:
                accID = "AccID_10";
                break;
            case 13:
                accID = "AccID_13";
                break;
        }

        return prefs.getString(accID, "");
    }

    /**
     * Uses the same LoginType mapping as getAccId and getToken, so all three values come from the
     * same login. A new login type must be added to all three switches.
     */
    public final String getUid(){
        SharedPreferences prefs = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String uid = "Uid_0";
        switch (prefs.getInt("LoginType", 0)){
            case 0:
                uid = "Uid_0";
                break;
            case 4:
                uid = "Uid";
                break;
            case 7:
                uid = "Uid_7";
                break;
            case 10:
                uid = "Uid_10";
                break;
            case 13:
                uid = "Uid_13";
                break;
        }

        return prefs.getString(uid, "");
    }

    /**
     * Follows the same mapping with the "Token" prefix. Its result is both sent in the request
     * body and appended to the string that is signed.
     */
    public final String getToken(){
        SharedPreferences prefs = this.getSharedPreferences("Preference", MODE_PRIVATE);
        String token = "Token_0";
        switch (prefs.getInt("LoginType", 0)){
            case 0:
                token = "Token_0";
                break;
            case 4:
                token = "Token";
                break;
            case 7:
                token = "Token_7";
                break;
            case 10:
                token = "Token_10";
                break;
            case 13:
                token = "Token_13";
                break;
        }

        return prefs.getString(token, "");
    }



    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is offered to the Facebook manager once it exists, whatever the code. Only
        // the Google branch filters on requestCode.
        if (callbackManager != null) { // facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == this.requestCode){ // google
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);

            try {
                // getResult throws ApiException when sign-in failed or was cancelled, and its
                // message is shown instead of binding.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                // Signed in successfully, bind the Google account.
                bindGoogle(account.getId(), account.getEmail());

            } catch (ApiException e) {
                // The ApiException status code indicates the detailed failure reason.
                showMessage("Google登入", "登入錯誤"+ e.getMessage());
            }
        }
    }

    /**
     * Ion callback for the Google bind. A reply with auth "1" carries an object in desc, while any
     * other auth carries a message string. A missing key, a non-numeric auth or an unparsable
     * result falls to the catch and shows a generic error.
     */
    private void onGoogleBindResult(Exception e, String result)  {
        try {

            JSONObject jsonData = new JSONObject(result);
            String auth = jsonData.getString("auth");

            // Reading desc as a string first only confirms it is present. getString returns the
            // JSON text even when desc is an object.
            String desc = jsonData.getString("desc");
            int authNum = Integer.parseInt(auth);
            if (authNum == 1) { //success
                jsonData = jsonData.getJSONObject("desc");
                SharedPreferences prefs = this.getSharedPreferences("Preference", MODE_PRIVATE);
                prefs.edit().putString("SGAccID", jsonData.getString("SGAccID")).apply();
                prefs.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                // optString yields "" for both a missing and an empty PartnerName, and either case
                // is stored as "0".
                String partnerName = "".equals(jsonData.optString("PartnerName")) ? "0" : jsonData.getString("PartnerName");
                prefs.edit().putString("PartnerName", partnerName).apply();

                // Unlike showMessage dialogs, confirming this one also finishes the activity.
                final ConfirmDialog dialog = new ConfirmDialog(this, "帳號綁定", "Google 綁定成功");
                dialog.callback= () -> {
                    dialog.dismiss();
                    finish();
                };
                dialog.show();


            } else {
                desc = jsonData.getString("desc");
                showMessage("帳號綁定", desc);
                // On a refused bind the Google client is signed out after the message is shown.
                googleSignInClient.signOut();
            }
        } catch (Exception ee) {
            showMessage("帳號綁定", "錯誤:帳號綁定出現錯誤");
        }
    }

    /**
     * BindUid is the partner-side id to link. The sign is the MD5 of the URL-encoded AccID, Uid,
     * SignKey, timecall and token joined in that order. timecall is in seconds, for example
     * 1234567890123 ms becomes 1234567890. The encoded AccID is also what is sent, so both sides
     * sign the same text.
     */
    public final void bindFacebook(String BindUid){
        String Uid = getUid();
        String AccID = getAccId();
        String token = getToken();


        long timecall = System.currentTimeMillis() / 1000L;
        String encodedAccId = URLEncoder.encode(AccID);
        String StringForSign = encodedAccId + Uid ;
        String SignKey = "YOUR_SIGN_KEY" ;
        String sign = md5( StringForSign +  SignKey + String.valueOf(timecall) +  token );

        if(isTestServer){
            bindUrl = "https://sdk-test.example/auth_sdk/accBind/";
        } else {
            bindUrl = "https://sdk.example/auth_sdk/accBind/";
        }

        // PartID "FaceBook" matches the value the Facebook button stored in preferences.
        Ion.with(this)
                .load("POST", bindUrl)
                .setBodyParameter("AccID", encodedAccId)//AccID
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token",  token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("BindUid", BindUid)
                .setBodyParameter("PartID", "FaceBook")
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        JSONObject jsonData = new JSONObject(result);
                        String auth = jsonData.getString("auth");

                        String desc = jsonData.getString("desc");
                        int authNum = Integer.parseInt(auth);
                        if (authNum == 1) { //success
                            JSONObject descData = jsonData.getJSONObject("desc");
                            // Both keys are read once before any write, so a reply missing either
                            // one reaches the catch without leaving preferences half updated.
                            descData.getString("AccWSGFlag");
                            descData.getString("SGAccID");
                            SharedPreferences prefs = this.getSharedPreferences("Preference", MODE_PRIVATE);
                            prefs.edit().putString("SGAccID", descData.getString("SGAccID")).apply();
                            prefs.edit().putString("AccWSGFlag", descData.getString("AccWSGFlag")).apply();
                            String partnerName = "".equals(descData.optString("PartnerName")) ? "0" : descData.getString("PartnerName");
                            prefs.edit().putString("PartnerName", partnerName).apply();
                            // Unlike the Google path, success here only shows a message and the
                            // panel stays open.
                            showMessage("帳號綁定", "Facebook綁定成功");

                        } else {
                            desc = jsonData.getString("desc");
                            showMessage("帳號綁定", desc);

                        }
                    } catch (Exception ee) { // 提示不明錯誤
                        showMessage("帳號綁定", "錯誤:帳號綁定出現錯誤");

                    }



                });
    }

    /**
     * Builds the request exactly like bindFacebook but adds Email and sends PartID "Google". Its
     * reply is handled in onGoogleBindResult.
     */
    public final void bindGoogle(String BindUid, String Email){
        String Uid = getUid();
        String AccID = getAccId();
        String token = getToken();

        long timecall = System.currentTimeMillis() / 1000L;
        String encodedAccId = URLEncoder.encode(AccID);
        String StringForSign = encodedAccId + Uid ;
        String SignKey = "YOUR_SIGN_KEY" ;
        String sign = md5( StringForSign +  SignKey + String.valueOf(timecall) +  token );

        if(isTestServer){
            bindUrl = "https://sdk-test.example/auth_sdk/accBind/";
        } else {
            bindUrl = "https://sdk.example/auth_sdk/accBind/";
        }


        Ion.with(this)
                .load("POST", bindUrl)
                .setBodyParameter("AccID", encodedAccId)//AccID
                .setBodyParameter("Uid", Uid)
                .setBodyParameter("Token",  token)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("BindUid", BindUid)
                .setBodyParameter("Email", Email)
                .setBodyParameter("PartID", "Google")
                .setBodyParameter("sign", sign).
                asString()
                .setCallback(this::onGoogleBindResult);

    }

    /**
     * Returns the MD5 digest as lowercase hex, 32 characters for the 16 bytes. For example, byte
     * -1 formats as "FF" and becomes "ff", and byte 10 becomes "0a". Any exception yields an empty
     * string.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset, so non-ASCII input hashes by that
            // encoding.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i=0; i<messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            return hexString.toString().toLowerCase();

        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces the dialog field each time, and the activity is set as the confirm callback so that
     * execute closes this dialog.
     */
    public final void showMessage(String title, String message) {
        dialog = new ConfirmDialog(this, title, message);
        dialog.callback = this;
        dialog.show();
    }
    @Override
    public final void execute() {
        dialog.dismiss();
    }
}
