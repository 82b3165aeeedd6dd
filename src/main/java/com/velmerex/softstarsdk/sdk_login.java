/*
 * Runs the sign-in screen for a game SDK. On first launch it shows a terms-consent screen. After
 * that it shows a login panel with guest, Facebook, Google, Steam, phone and account-recovery
 * logins. Each server login goes through requestLogin: it signs and posts the credentials, stores
 * the returned account in the "Preference" shared preferences under per-type keys, and logs
 * analytics events. It then either broadcasts success to the host package or opens InstantLogin.
 * The SDK_LOGIN flag in those preferences links runs together: when set, onCreate hides the panel
 * behind a spinner and onResume replays the stored login, while every failure path clears it.
 */
package com.velmerex.softstarsdk;

import app.payment.CheckedAction;
import app.payment.GoogleLoginClickListener;
import app.payment.ConfirmDialog;
import app.payment.SteamLoginClickListener;
import app.payment.ScrollTermsDialog;
import app.payment.FacebookSignInCallback;
import app.payment.LoginButtonListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.CallbackManager;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CheckedAction so each ConfirmDialog built by showInfoDialog can call execute when the
 * user confirms it.
 */
public class sdk_login extends Activity implements CheckedAction {
    /**
     * The action is suffixed with the host package name, and every broadcast also calls
     * setPackage, so only receivers in the same app get the Guid and Token extras.
     */
    public static final String loginSuccessAction = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.packageName;

    /**
     * Error broadcasts carry only the server's "desc" text as an extra; network and parse failures
     * show a dialog but send no broadcast.
     */
    public static final String loginErrorAction = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.packageName;
    public Button btnUserContract, btnUserPrivacy;
    public CheckBox agreeCheckBox;
    public Button btnAgree;
    public TextView contractTextView, privacyTextView;
    public ScrollView scrollViewLeft, scrollViewRight;
    /**
     * Holds the intent that started this activity; onBackPressed and a RESULT_OK for request code
     * 1 start it again.
     */
    public Intent launchIntent;
    public ScrollTermsDialog contractDialog, privacyDialog;
    public ProgressDialog progressDialog;
    public EditText accountInput, passwordInput;
    public Button btnFacebookLogin, btnSdkLogin, btnRecover, btnPhoneLogin, btnGoogleLogin, btnSteamLogin;
    /**
     * sdkNo and apkNo are built once in onCreate from stored preferences and the package version,
     * then posted with every login; serverUrl is chosen again on each request.
     */
    public String sdkNo, apkNo, serverUrl;
    /**
     * Stays null until startFacebookLogin creates it, so onActivityResult forwards results to
     * Facebook only after a Facebook login has begun.
     */
    public CallbackManager callbackManager = null;
    public WebView webView;
    /**
     * Only the most recent info dialog is kept here; showing a new one replaces the reference, so
     * execute dismisses only the latest.
     */
    public ConfirmDialog loadingDialog;
    /**
     * All four flags are read from preferences in onCreate and default to true; the per-provider
     * flags decide whether a Facebook, Google or Steam success broadcasts or opens InstantLogin.
     */
    public boolean firstRun, firstRunFacebook, firstRunGoogle, firstRunSteam;
    public int contractStringId;
    public int privacyStringId;
    /**
     * guid is rewritten on every successful login and carries a "G." prefix for three game IDs;
     * gameId comes from the launch extras or from stored preferences.
     */
    public String guid, gameId;
    public SharedPreferences preferences;
    public FirebaseAnalytics analytics;
    /**
     * Fixed when the activity is created; it picks the test or the production auth URL for every
     * request.
     */
    public final boolean isTestServer = AnalyticsApplication.isDebug();

    /**
     * Sends one login request and handles the reply asynchronously. Callers pass the login type
     * that picks the storage slot and the success route. Every caller shown disables the login
     * buttons before calling, either directly or through the button listeners. The callback always
     * either finishes the activity or re-enables the buttons, except for an unknown login type on
     * success.
     */
    public final void requestLogin(String accID, int loginType, String password, String email) {
        AppEventsLogger logger = AppEventsLogger.newLogger(sdk_login.this);
        // login type 7 is posted to the server as type 3; the signature and the response handling keep the original type
        int postedLoginType = loginType;
        if (loginType == 7 && preferences.getString("AccID_7", "") != null) {
            postedLoginType = 3;
        }
        // Unix time in seconds; it is posted as "timecall" and also hashed into the signature, so
        // the server can tie the signature to this request's time.
        long timecall = System.currentTimeMillis() / 1000;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // Builds a readable device name. For example, manufacturer "vendor" with model "M1"
        // becomes "Vendor M1", while model "vendor m1" starts with the manufacturer and becomes
        // "Vendor m1". startsWith is case-sensitive, so "Vendor" with model "vendor m1" gives
        // "Vendor vendor m1".
        if (model.startsWith(manufacturer)) {
            model = model.length() == 0 ? "" : Character.toUpperCase(model.charAt(0)) + model.substring(1);
        } else {
            StringBuilder builder = new StringBuilder();
            if (manufacturer == null || manufacturer.length() == 0) {
                manufacturer = "";
            } else {
                if (!Character.isUpperCase(manufacturer.charAt(0))) {
                    manufacturer = Character.toUpperCase(manufacturer.charAt(0)) + manufacturer.substring(1);
                }
            }
            model = builder.append(manufacturer).append(" ").append(model).toString();
        }
        // The single-argument URLEncoder.encode uses the platform default charset and turns spaces
        // into '+', so "Vendor M1" is posted as "Vendor+M1".
        String phoneModel = URLEncoder.encode(model);
        // PhoneID is always posted as an encoded empty string.
        String phone = "";
        String phoneId = URLEncoder.encode(phone);
        String osv = Build.VERSION.RELEASE;
        // The password is URL-encoded once, and that encoded form is both hashed into the
        // signature and posted as "Pwd", so the server must check the signature against the
        // encoded value.
        String encodePw = URLEncoder.encode(password);
        // Fields are concatenated with no separators, in the order account, encoded password,
        // time, game ID, signing key, type. For example, account "a1", password "p", time 100,
        // game "G1" and type 3 give "a1p100G1" + key + "3".
        String payLoad = accID + encodePw + timecall + this.gameId + "YOUR_SIGN_KEY" + loginType;
        String sign;
        try {
            // The MD5 digest is 16 bytes. Each byte becomes two uppercase hex digits, and the
            // whole string is then lowercased, giving 32 lowercase hex characters. If hashing
            // throws, an empty sign is posted instead.
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(payLoad.getBytes());
            byte[] hash = md.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02X", b));
            }
            sign = sb.toString().toLowerCase();
        } catch (Exception e) {
            sign = "";
        }
        if (this.isTestServer) {
            this.serverUrl = "https://auth-test.example/auth_login/auth_game/";
        } else {
            this.serverUrl = "https://auth.example/auth_login/auth_game/";
        }
        String af_id = AppsFlyerLib.getInstance().getAppsFlyerUID(sdk_login.this);
        // Attribution values are read from the same "Preference" file; when none were stored, the
        // literal placeholders "null_source" and "null_campaign" are posted.
        SharedPreferences mAppsFlyerPrefs = getSharedPreferences("Preference", MODE_PRIVATE);
        String af_media_source = mAppsFlyerPrefs.getString("mediasource", "null_source");
        String af_campaign = mAppsFlyerPrefs.getString("campaign", "null_campaign");
        // Posts form fields with a 15-second timeout and reads the reply as a string. The callback
        // gets either an exception or the body, and it runs whatever the outcome, so each branch
        // below must leave the buttons usable or close the activity.
        Ion.with(this).load("POST", this.serverUrl).setTimeout(15000).setBodyParameter("LoginType", String.valueOf(postedLoginType)).setBodyParameter("AccID", accID).setBodyParameter("SdkNo", this.sdkNo).setBodyParameter("ApkNo", this.apkNo).setBodyParameter("Pwd", encodePw).setBodyParameter("GameID", this.gameId).setBodyParameter("timecall", String.valueOf(timecall)).setBodyParameter("Email", email).setBodyParameter("sign", sign).setBodyParameter("PhoneID", phoneId).setBodyParameter("PhoneModel", phoneModel).setBodyParameter("OsVersion", osv).setBodyParameter("Platform", "1").setBodyParameter("AppsflyerId", af_id).setBodyParameter("AppsflyerMediaSource", af_media_source).setBodyParameter("AppsflyerCampaign", af_campaign).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                try {
                    if (e != null) {
                        throw e; // a timeout or a refused connection: the branches below name it
                    }
                    // "auth" must be a numeric string. A value of 1 takes the success path; any
                    // other number takes the failure path, which reads "desc" as a string. A
                    // non-numeric value raises NumberFormatException and ends in the generic error
                    // dialog.
                    JSONObject json = new JSONObject(result);
                    if (Integer.parseInt(json.getString("auth")) == 1) {
                        JSONObject jsonData = json.getJSONObject("desc");
                        // Despite its name this is the SharedPreferences object. Each
                        // edit().apply() below is a separate asynchronous commit, and a later
                        // getString on the same file sees earlier writes at once.
                        SharedPreferences editor = sdk_login.this.getSharedPreferences("Preference", MODE_PRIVATE);
                        editor.edit().putInt("LoginType", loginType).apply();
                        editor.edit().putString("PartnerID", jsonData.getString("PartnerID")).apply();
                        // SocialLoginStatus arrives as a JSON string and is parsed again. This
                        // check reads the PartnerName saved by an earlier login, because the new
                        // PartnerName is written only further down.
                        if (new JSONObject(jsonData.getString("SocialLoginStatus")).getString("4").equals("0") && editor.getString("PartnerName", "").equals("FaceBook") && loginType == 3) {
                            editor.edit().putBoolean("SDK_LOGIN", false).apply();
                        }
                        // One event name goes to AppsFlyer, the Facebook logger and Firebase.
                        // Three partner IDs have fixed names; any other ID "X" is logged as
                        // "login_X".
                        Map<String, Object> eventValue = new HashMap<>();
                        Bundle params = new Bundle();
                        String partnerId = jsonData.getString("PartnerID");
                        if (partnerId.equals("FaceBook")) {
                            eventValue.put("login_facebook", "login_facebook");
                            AppsFlyerLib.getInstance().logEvent(sdk_login.this, "login_facebook", eventValue);
                            params.putString("login_facebook", "login_facebook");
                            logger.logEvent("login_facebook", params);
                            sdk_login.this.analytics.logEvent("login_facebook", params);
                        } else if (partnerId.equals("MobilePhone")) {
                            eventValue.put("login_mobile", "login_mobile");
                            AppsFlyerLib.getInstance().logEvent(sdk_login.this, "login_mobile", eventValue);
                            params.putString("login_mobile", "login_mobile");
                            logger.logEvent("login_mobile", params);
                            sdk_login.this.analytics.logEvent("login_mobile", params);
                        } else if (partnerId.equals("Softstar")) {
                            eventValue.put("login_playnow", "login_playnow");
                            AppsFlyerLib.getInstance().logEvent(sdk_login.this, "login_playnow", eventValue);
                            params.putString("login_playnow", "login_playnow");
                            logger.logEvent("login_playnow", params);
                            sdk_login.this.analytics.logEvent("login_playnow", params);
                        } else {
                            eventValue.put("login_" + partnerId, "login_" + partnerId);
                            AppsFlyerLib.getInstance().logEvent(sdk_login.this, "login_" + partnerId, eventValue);
                            params.putString("login_" + partnerId, "login_" + partnerId);
                            logger.logEvent("login_" + partnerId, params);
                            sdk_login.this.analytics.logEvent("login_" + partnerId, params);
                        }
                        // login_total is logged for every successful login, whatever the partner,
                        // and the returned Uid becomes the AppsFlyer customer user ID.
                        Map<String, Object> totalEventValue = new HashMap<>();
                        totalEventValue.put("login_total", "login_total");
                        AppsFlyerLib.getInstance().logEvent(sdk_login.this, "login_total", totalEventValue);
                        AppsFlyerLib.getInstance().setCustomerUserId(jsonData.getString("Uid"));
                        Bundle totalParams = new Bundle();
                        totalParams.putString("login_total", "login_total");
                        logger.logEvent("login_total", totalParams);
                        sdk_login.this.analytics.logEvent("login_total", totalParams);
                        // For games NAS, NBG and NBJ, a Guid of "123" becomes "G.123". That
                        // prefixed value is what gets stored and sent to the game.
                        if (sdk_login.this.gameId.equals("NAS") || sdk_login.this.gameId.equals("NBG") || sdk_login.this.gameId.equals("NBJ")) {
                            sdk_login.this.guid = "G." + jsonData.getString("Guid");
                        } else {
                            sdk_login.this.guid = jsonData.getString("Guid");
                        }
                        // Type 4 writes the unsuffixed keys; onResume reads AccID and Token from
                        // them when it replays a type 4 login.
                        if (loginType == 4) {
                            editor.edit().putString("Guid", sdk_login.this.guid).apply();
                            editor.edit().putString("Uid", jsonData.getString("Uid")).apply();
                            editor.edit().putString("AccID", jsonData.getString("AccID")).apply();
                            editor.edit().putString("SGAccID", jsonData.getString("SGAccID")).apply();
                            editor.edit().putString("RecoveryID", jsonData.getString("RecoveryID")).apply();
                            editor.edit().putString("Token", jsonData.getString("Token")).apply();
                            editor.edit().putString("ProjectID", jsonData.getString("ProjectID")).apply();
                            editor.edit().putString("CreateDate", jsonData.getString("CreateDate")).apply();
                            editor.edit().putString("LastLogin", jsonData.getString("LastLogin")).apply();
                            editor.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                            editor.edit().putBoolean("SDK_LOGIN", true).apply();
                            editor.edit().putInt("LoginType", loginType).apply();
                        }
                        // Types 0, 3 and 6 share the "_0" slot. The guest button and onResume use
                        // Uid_0 to choose between a new guest login (type 0) and a token login
                        // (type 3).
                        if (loginType == 0 || loginType == 3 || loginType == 6) {
                            editor.edit().putString("Uid_0", jsonData.getString("Uid")).apply();
                            editor.edit().putString("Guid_0", sdk_login.this.guid).apply();
                            editor.edit().putString("AccID_0", jsonData.getString("AccID")).apply();
                            editor.edit().putString("SGAccID_0", jsonData.getString("SGAccID")).apply();
                            editor.edit().putString("RecoveryID_0", jsonData.getString("RecoveryID")).apply();
                            editor.edit().putString("Token_0", jsonData.getString("Token")).apply();
                            editor.edit().putString("ProjectID_0", jsonData.getString("ProjectID")).apply();
                            editor.edit().putString("CreateDate_0", jsonData.getString("CreateDate")).apply();
                            editor.edit().putString("LastLogin_0", jsonData.getString("LastLogin")).apply();
                            editor.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                        }
                        // Type 7 has its own "_7" slot, which onResume reads to replay a type 7
                        // login.
                        if (loginType == 7) {
                            editor.edit().putString("Uid_7", jsonData.getString("Uid")).apply();
                            editor.edit().putString("Guid_7", sdk_login.this.guid).apply();
                            editor.edit().putString("AccID_7", jsonData.getString("AccID")).apply();
                            editor.edit().putString("SGAccID_7", jsonData.getString("SGAccID")).apply();
                            editor.edit().putString("RecoveryID_7", jsonData.getString("RecoveryID")).apply();
                            editor.edit().putString("Token_7", jsonData.getString("Token")).apply();
                            editor.edit().putString("ProjectID_7", jsonData.getString("ProjectID")).apply();
                            editor.edit().putString("CreateDate_7", jsonData.getString("CreateDate")).apply();
                            editor.edit().putString("LastLogin_7", jsonData.getString("LastLogin")).apply();
                            editor.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                        }
                        // Type 10 results go to the "_10" slot; onResume replays Google logins
                        // from the last signed-in Google account rather than from these keys.
                        if (loginType == 10) {
                            editor.edit().putString("Uid_10", jsonData.getString("Uid")).apply();
                            editor.edit().putString("Guid_10", sdk_login.this.guid).apply();
                            editor.edit().putString("AccID_10", jsonData.getString("AccID")).apply();
                            editor.edit().putString("SGAccID_10", jsonData.getString("SGAccID")).apply();
                            editor.edit().putString("RecoveryID_10", jsonData.getString("RecoveryID")).apply();
                            editor.edit().putString("Token_10", jsonData.getString("Token")).apply();
                            editor.edit().putString("ProjectID_10", jsonData.getString("ProjectID")).apply();
                            editor.edit().putString("CreateDate_10", jsonData.getString("CreateDate")).apply();
                            editor.edit().putString("LastLogin_10", jsonData.getString("LastLogin")).apply();
                            editor.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                        }
                        // Type 13 results go to the "_13" slot; onResume replays them as type 3
                        // using AccID_13 and Token_13.
                        if (loginType == 13) {
                            editor.edit().putString("Uid_13", jsonData.getString("Uid")).apply();
                            editor.edit().putString("Guid_13", sdk_login.this.guid).apply();
                            editor.edit().putString("AccID_13", jsonData.getString("AccID")).apply();
                            editor.edit().putString("SGAccID_13", jsonData.getString("SGAccID")).apply();
                            editor.edit().putString("RecoveryID_13", jsonData.getString("RecoveryID")).apply();
                            editor.edit().putString("Token_13", jsonData.getString("Token")).apply();
                            editor.edit().putString("ProjectID_13", jsonData.getString("ProjectID")).apply();
                            editor.edit().putString("CreateDate_13", jsonData.getString("CreateDate")).apply();
                            editor.edit().putString("LastLogin_13", jsonData.getString("LastLogin")).apply();
                            editor.edit().putString("AccWSGFlag", jsonData.getString("AccWSGFlag")).apply();
                        }
                        sdk_login.this.analytics.setUserId(jsonData.getString("Uid"));
                        // optString returns "" for a missing key, so a missing or empty
                        // PartnerName is stored as "0". The same rule applies to Float_Award_Hami
                        // below.
                        if ("".equals(jsonData.optString("PartnerName"))) {
                            editor.edit().putString("PartnerName", "0").apply();
                        } else {
                            editor.edit().putString("PartnerName", jsonData.getString("PartnerName")).apply();
                        }
                        // These keys use getString, so a missing one throws JSONException after
                        // the earlier values are already saved, and the user sees the data-read
                        // error dialog.
                        editor.edit().putString("Float_Acc", jsonData.getString("Float_Acc")).apply();
                        editor.edit().putString("Float_Order", jsonData.getString("Float_Order")).apply();
                        editor.edit().putString("Float_Service", jsonData.getString("Float_Service")).apply();
                        editor.edit().putString("Float_Fans", jsonData.getString("Float_Fans")).apply();
                        editor.edit().putString("Float_News", jsonData.getString("Float_News")).apply();
                        editor.edit().putString("Float_Award", jsonData.getString("Float_Award")).apply();
                        if ("".equals(jsonData.optString("Float_Award_Hami"))) {
                            editor.edit().putString("Float_Award_Hami", "0").apply();
                        } else {
                            editor.edit().putString("Float_Award_Hami", jsonData.getString("Float_Award_Hami")).apply();
                        }
                        // Setting SDK_LOGIN here makes the next onCreate show the spinner and lets
                        // onResume replay this login automatically.
                        editor.edit().putBoolean("SDK_LOGIN", true).apply();
                        editor.edit().putInt("LoginType", loginType).apply();
                        // Closes the spinner that onCreate shows during an automatic login; it is
                        // null on a manual login.
                        if (sdk_login.this.progressDialog != null && sdk_login.this.progressDialog.isShowing()) {
                            sdk_login.this.progressDialog.dismiss();
                        }
                        // Type 0 (a new guest) always opens InstantLogin. Types 3, 6 and 7 always
                        // broadcast. Types 4, 10 and 13 broadcast unless their provider's
                        // first-run flag is still true, in which case they open InstantLogin with
                        // Uid and RecoveryID as well.
                        if (loginType != 0) {
                            if (loginType == 4) {
                                if (!sdk_login.this.firstRunFacebook) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setAction(sdk_login.loginSuccessAction);
                                    intent.setPackage(sdk_login.this.getPackageName());
                                    sdk_login.this.sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("Uid", jsonData.getString("Uid"));
                                    intent.putExtra("RecoveryID", jsonData.getString("RecoveryID"));
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setClass(sdk_login.this, InstantLogin.class);
                                    sdk_login.this.startActivity(intent);
                                }
                            } else if (loginType == 3 || loginType == 6 || loginType == 7) {
                                Intent intent = new Intent();
                                intent.putExtra("Guid", sdk_login.this.guid);
                                intent.putExtra("Token", jsonData.getString("Token"));
                                intent.setAction(sdk_login.loginSuccessAction);
                                intent.setPackage(sdk_login.this.getPackageName());
                                sdk_login.this.sendBroadcast(intent);
                            } else if (loginType == 10) {
                                if (!sdk_login.this.firstRunGoogle) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setAction(sdk_login.loginSuccessAction);
                                    intent.setPackage(sdk_login.this.getPackageName());
                                    sdk_login.this.sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("Uid", jsonData.getString("Uid"));
                                    intent.putExtra("RecoveryID", jsonData.getString("RecoveryID"));
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setClass(sdk_login.this, InstantLogin.class);
                                    sdk_login.this.startActivity(intent);
                                }
                            } else if (loginType == 13) {
                                if (!sdk_login.this.firstRunSteam) {
                                    Intent intent = new Intent();
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setAction(sdk_login.loginSuccessAction);
                                    intent.setPackage(sdk_login.this.getPackageName());
                                    sdk_login.this.sendBroadcast(intent);
                                } else {
                                    Intent intent = new Intent();
                                    intent.putExtra("Uid", jsonData.getString("Uid"));
                                    intent.putExtra("RecoveryID", jsonData.getString("RecoveryID"));
                                    intent.putExtra("Guid", sdk_login.this.guid);
                                    intent.putExtra("Token", jsonData.getString("Token"));
                                    intent.setClass(sdk_login.this, InstantLogin.class);
                                    sdk_login.this.startActivity(intent);
                                }
                            } else {
                                // unknown login types leave the activity open
                                return;
                            }
                        } else {
                            Intent intent = new Intent();
                            intent.putExtra("Uid", jsonData.getString("Uid"));
                            intent.putExtra("RecoveryID", jsonData.getString("RecoveryID"));
                            intent.putExtra("Guid", sdk_login.this.guid);
                            intent.putExtra("Token", jsonData.getString("Token"));
                            intent.setClass(sdk_login.this, InstantLogin.class);
                            sdk_login.this.startActivity(intent);
                        }
                        // Finishing only after routing keeps this activity's context valid for the
                        // broadcast or startActivity above.
                        sdk_login.this.finish();
                        return;
                    }
                    // Runs when "auth" is not 1. SDK_LOGIN is cleared so onResume will not replay
                    // a login the server rejected, and the server's desc is both broadcast and
                    // shown.
                    sdk_login.this.enableLoginButtons();
                    sdk_login.this.getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
                    String desc = json.getString("desc");
                    Intent loginErrorIntent = new Intent();
                    loginErrorIntent.putExtra("desc", desc);
                    loginErrorIntent.setAction(sdk_login.loginErrorAction);
                    loginErrorIntent.setPackage(sdk_login.this.getPackageName());
                    sdk_login.this.sendBroadcast(loginErrorIntent);
                    sdk_login.this.showInfoDialog("平台登入", desc);
                } catch (JSONException validJsonEx) {
                    sdk_login.this.showInfoDialog("平台登入", "資料庫讀取資料錯誤");
                    sdk_login.this.enableLoginButtons();
                } catch (Exception exception) {
                    sdk_login.this.enableLoginButtons();
                    if (exception instanceof TimeoutException) {
                        sdk_login.this.showInfoDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
                    } else if (exception instanceof ConnectException) {
                        sdk_login.this.showInfoDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
                    } else {
                        sdk_login.this.showInfoDialog("平台登入", "平台登入錯誤");
                    }
                }
            }
        });
    }

    /**
     * Turns five of the login buttons back on. It needs the button fields that onCreate binds on
     * the login-panel path. It is called on every request failure and when no login can be
     * replayed.
     */
    public final void enableLoginButtons() {
        // a refused auto-login gives back the login panel that the waiting dialog hid
        if (this.progressDialog != null && this.progressDialog.isShowing()) {
            this.progressDialog.dismiss();
            findViewById(getResources().getIdentifier("login", "id", getPackageName())).setVisibility(View.VISIBLE);
        }
        this.btnFacebookLogin.setEnabled(true);
        this.btnSdkLogin.setEnabled(true);
        this.btnRecover.setEnabled(true);
        this.btnPhoneLogin.setEnabled(true);
        this.btnGoogleLogin.setEnabled(true);
    }

    /**
     * Called before each login request so that a second tap cannot send a duplicate. onResume also
     * treats disabled buttons as a sign that a request is already in flight.
     */
    public final void disableLoginButtons() {
        this.btnFacebookLogin.setEnabled(false);
        this.btnSdkLogin.setEnabled(false);
        this.btnRecover.setEnabled(false);
        this.btnPhoneLogin.setEnabled(false);
        this.btnGoogleLogin.setEnabled(false);
    }

    /**
     * Replaces the login panel with the account-recovery form; submitting the form posts a type 6
     * login with the typed account and password.
     */
    public final void setupAccountLoginView() {
        int accountLoginLayoutId = getResources().getIdentifier("accountlogin", "layout", getPackageName());
        int typeAccountID = getResources().getIdentifier("typeAccount", "id", getPackageName());
        int typePwdID = getResources().getIdentifier("typePwd", "id", getPackageName());
        int findaccountloginButtonID = getResources().getIdentifier("findaccountlogin", "id", getPackageName());
        setContentView(accountLoginLayoutId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);
        this.accountInput = findViewById(typeAccountID);
        this.passwordInput = findViewById(typePwdID);
        findViewById(findaccountloginButtonID).setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Only passwords of 6 to 16 characters inclusive are sent; a 5-character password
                // gets a toast and no request.
                if (sdk_login.this.passwordInput.getText().length() < 6 || sdk_login.this.passwordInput.getText().length() > 16) {
                    Toast.makeText(sdk_login.this, "請確認密碼長度正確", Toast.LENGTH_LONG).show();
                    return;
                }
                sdk_login.this.requestLogin(sdk_login.this.accountInput.getText().toString(), 6, sdk_login.this.passwordInput.getText().toString(), "");
            }
        });
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (this.callbackManager != null) {
            this.callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        if (RESULT_OK == resultCode && 1 == requestCode) {
            startActivity(this.launchIntent);
        }
        if (requestCode == 30678) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when sign-in failed or was cancelled. On success,
                // the Google account ID is posted as AccID with login type 10, an empty password
                // and the account email.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                requestLogin(account.getId(), 10, "", account.getEmail());
            } catch (ApiException e) {
                enableLoginButtons();
                showInfoDialog("Google登入", "登入錯誤" + e.getMessage());
            }
        }
    }

    /**
     * Builds the terms-consent screen. The font scale is forced to 1 and scaledDensity is set to
     * equal density (for example, 2.0 for density 2.0), so the policy layout ignores the user's
     * system font size.
     */
    public final void setupPolicyView() {
        Configuration config = getResources().getConfiguration();
        config.fontScale = 1f;
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        metrics.scaledDensity = config.fontScale * metrics.density;
        getBaseContext().getResources().updateConfiguration(config, metrics);
        setContentView(getResources().getIdentifier("policies", "layout", getPackageName()));
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);
        int checkboxID = getResources().getIdentifier("agree", "id", getPackageName());
        int loginButtonID = getResources().getIdentifier("login", "id", getPackageName());
        int scrollViewLeftID = getResources().getIdentifier("scrollViewLeft", "id", getPackageName());
        int scrollViewRightID = getResources().getIdentifier("scrollViewRight", "id", getPackageName());
        int contractID = getResources().getIdentifier("showcontract", "id", getPackageName());
        int privacyID = getResources().getIdentifier("showprivacy", "id", getPackageName());
        int buttonUserId = getResources().getIdentifier("button_user", "id", getPackageName());
        int buttonPrivacyId = getResources().getIdentifier("button_privacy", "id", getPackageName());
        this.btnUserContract = findViewById(buttonUserId);
        this.btnUserPrivacy = findViewById(buttonPrivacyId);
        // String and layout resources are looked up by name at runtime, so the host app must
        // define resources with exactly these names.
        this.privacyStringId = getResources().getIdentifier("privacy", "string", getPackageName());
        this.contractStringId = getResources().getIdentifier("contract1", "string", getPackageName());
        String contractString = getString(this.contractStringId);
        // Each terms dialog gets its own text, which is read once here; touching outside does not
        // close it, so it must be dismissed from within the dialog.
        this.contractDialog = new ScrollTermsDialog(this, 1, contractString);
        this.contractDialog.setCanceledOnTouchOutside(false);
        this.privacyDialog = new ScrollTermsDialog(this, 2, getString(this.privacyStringId));
        this.privacyDialog.setCanceledOnTouchOutside(false);
        this.agreeCheckBox = findViewById(checkboxID);
        this.btnAgree = findViewById(loginButtonID);
        this.privacyStringId = getResources().getIdentifier("privacy", "string", getPackageName());
        this.contractTextView = findViewById(contractID);
        this.privacyTextView = findViewById(privacyID);
        this.scrollViewLeft = findViewById(scrollViewLeftID);
        this.scrollViewRight = findViewById(scrollViewRightID);
        this.contractTextView.setText(contractString);
        this.privacyTextView.setText(this.privacyStringId);
        this.scrollViewLeft.scrollTo(0, 0);
        this.scrollViewRight.scrollTo(0, 0);
        this.btnUserContract.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdk_login.this.contractDialog.show();
            }
        });
        this.btnUserPrivacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdk_login.this.privacyDialog.show();
            }
        });
        // The agree button tracks the checkbox, so it can be tapped only while the terms are
        // accepted.
        this.agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (sdk_login.this.agreeCheckBox.isChecked()) {
                    sdk_login.this.btnAgree.setEnabled(true);
                } else {
                    sdk_login.this.btnAgree.setEnabled(false);
                }
            }
        });
        // Saves firstRun as false, then finishes and restarts the activity with the same intent.
        // The new onCreate reads the updated in-memory preferences and shows the login panel
        // instead of the terms.
        this.btnAgree.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (sdk_login.this.agreeCheckBox.isChecked()) {
                    sdk_login.this.preferences.edit().putBoolean("firstRun", false).apply();
                    sdk_login.this.finish();
                    sdk_login.this.startActivity(sdk_login.this.getIntent());
                    return;
                }
                Toast.makeText(sdk_login.this, "請同意以上條款後進行登入", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Creates the callback manager before login starts so that onActivityResult can forward the
     * Facebook result. It clears SDK_LOGIN so that the onResume which follows the Facebook screen
     * does not replay an older login.
     */
    public static void startFacebookLogin(sdk_login login) {
        login.callbackManager = CallbackManager.Factory.create();
        LoginManager loginManager = LoginManager.getInstance();
        login.getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
        loginManager.registerCallback(login.callbackManager, new FacebookSignInCallback(login));
        loginManager.logInWithReadPermissions(login, Arrays.asList("public_profile", "email"));
    }

    /**
     * Each call builds a new ConfirmDialog and points its callback at this activity, so confirming
     * it runs execute.
     */
    public final void showInfoDialog(String title, String msg) {
        this.loadingDialog = new ConfirmDialog(this, title, msg);
        this.loadingDialog.callback = this;
        this.loadingDialog.show();
    }

    @Override
    public final void execute() {
        this.loadingDialog.dismiss();
    }

    @Override
    public final void onBackPressed() {
        finish();
        startActivity(this.launchIntent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.launchIntent = getIntent();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(5894);
        AppEventsLogger.newLogger(this);
        this.analytics = FirebaseAnalytics.getInstance(this);
        this.preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        this.firstRun = this.preferences.getBoolean("firstRun", true);
        this.firstRunFacebook = this.preferences.getBoolean("firstRunFB", true);
        this.firstRunGoogle = this.preferences.getBoolean("firstRunGoogle", true);
        this.firstRunSteam = this.preferences.getBoolean("firstRunSteam", true);
        // On first run the terms screen is shown and the method returns before any buttons are
        // bound. Clearing SDK_LOGIN first keeps onResume from touching those unbound button
        // fields.
        if (this.firstRun) {
            this.preferences.edit().putBoolean("SDK_LOGIN", false).apply();
            setupPolicyView();
            return;
        }
        int loginLayoutId = getResources().getIdentifier("login", "layout", getPackageName());
        setContentView(loginLayoutId);
        // An automatic login is expected: the panel is hidden and a non-cancelable spinner is
        // shown until requestLogin either succeeds or calls enableLoginButtons.
        if (this.preferences.getBoolean("SDK_LOGIN", false)) {
            findViewById(getResources().getIdentifier("login", "id", getPackageName())).setVisibility(View.INVISIBLE);
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setMessage("登入中，請稍候...");
            this.progressDialog.setCancelable(false);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            this.progressDialog.show();
        }
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);
        int fbLoginID = getResources().getIdentifier("btnFBLogin", "id", getPackageName());
        int sdkLoginID = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
        int googleLoginID = getResources().getIdentifier("btnGoogleLogin", "id", getPackageName());
        int steamLoginID = getResources().getIdentifier("btnSteamLogin", "id", getPackageName());
        int phoneLoginID = getResources().getIdentifier("btnPhoneLogin", "id", getPackageName());
        int recoverID = getResources().getIdentifier("btnRecover", "id", getPackageName());
        this.btnFacebookLogin = findViewById(fbLoginID);
        this.btnSdkLogin = findViewById(sdkLoginID);
        this.btnPhoneLogin = findViewById(phoneLoginID);
        this.btnRecover = findViewById(recoverID);
        this.btnGoogleLogin = findViewById(googleLoginID);
        this.btnSteamLogin = findViewById(steamLoginID);
        // Launch extras take priority; without extras, the game ID saved in preferences is used.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.gameId = extras.getString("GAME_ID");
        } else {
            this.gameId = this.preferences.getString("GameID", "");
            this.preferences.getString("server_id", "");
            this.preferences.getString("chaname", "");
        }
        // Game NBD shows only the Google, Steam and recovery logins.
        if (this.gameId.equals("NBD")) {
            this.btnFacebookLogin.setVisibility(View.GONE);
            this.btnSdkLogin.setVisibility(View.GONE);
            this.btnPhoneLogin.setVisibility(View.GONE);
        }
        this.btnFacebookLogin.setOnClickListener(new LoginButtonListener(this));
        this.btnGoogleLogin.setOnClickListener(new GoogleLoginClickListener(this));
        this.btnSdkLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // With no stored Uid_0 this requests a new guest account (type 0). Otherwise it
                // logs in again as type 3, sending the stored AccID_0 and passing Token_0 in the
                // password field.
                if (sdk_login.this.preferences.getString("Uid_0", "").isEmpty()) {
                    sdk_login.this.requestLogin("", 0, "", "");
                } else {
                    sdk_login.this.requestLogin(sdk_login.this.preferences.getString("AccID_0", ""), 3, sdk_login.this.preferences.getString("Token_0", ""), "");
                }
                sdk_login.this.disableLoginButtons();
            }
        });
        this.btnRecover.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                sdk_login.this.setupAccountLoginView();
            }
        });
        // Hands the game ID to PhoneLogin and closes this screen, so phone login does not come
        // back here when it finishes.
        this.btnPhoneLogin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.putExtra("GameID", sdk_login.this.gameId);
                intent.setClass(sdk_login.this, PhoneLogin.class);
                sdk_login.this.startActivity(intent);
                sdk_login.this.finish();
            }
        });
        this.btnSteamLogin.setOnClickListener(new SteamLoginClickListener(this));
        // The stored Version must have a ':' inside its first '_'-separated part, or indexing [1]
        // throws. For example, "v:1.2_x" gives sdkNo "G_1.2".
        String Version = this.preferences.getString("Version", "");
        this.sdkNo = "G_" + Version.split("_")[0].split(":")[1];
        PackageManager manager = getPackageManager();
        int versionCode = 0;
        try {
            // If the package cannot be found, versionCode stays 0 and apkNo becomes "G_0".
            versionCode = manager.getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        this.apkNo = "G_" + versionCode;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (this.webView != null) {
            this.webView.destroy();
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
        if (prefs.getBoolean("SDK_LOGIN", false)) {
            if (this.btnFacebookLogin.isEnabled() && this.btnSdkLogin.isEnabled() && this.btnRecover.isEnabled() && this.btnPhoneLogin.isEnabled()) {
                disableLoginButtons();
                if (prefs.getInt("LoginType", 0) == 0 || prefs.getInt("LoginType", 0) == 3 || prefs.getInt("LoginType", 0) == 6) {
                    if (prefs.getString("Uid_0", "").isEmpty()) {
                        requestLogin("", 0, "", "");
                        return;
                    }
                    // A stored guest or account login is replayed as a type 3 token login from the
                    // "_0" slot.
                    requestLogin(prefs.getString("AccID_0", ""), 3, prefs.getString("Token_0", ""), "");
                } else if (prefs.getInt("LoginType", 0) == 4) {
                    // A type 4 login is replayed as type 3 using the unsuffixed AccID and Token
                    // saved on success.
                    requestLogin(prefs.getString("AccID", ""), 3, prefs.getString("Token", ""), "");
                } else if (prefs.getInt("LoginType", 0) == 7) {
                    // A type 7 login is replayed as type 7 from its own slot.
                    requestLogin(prefs.getString("AccID_7", ""), 7, prefs.getString("Token_7", ""), "");
                } else if (prefs.getInt("LoginType", 0) == 10) {
                    // Google logins replay through the cached Google account. With no cached
                    // account, the buttons are simply re-enabled and no request is sent.
                    GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
                    if (googleSignInAccount != null) {
                        requestLogin(googleSignInAccount.getId(), 10, "", googleSignInAccount.getEmail());
                    } else {
                        enableLoginButtons();
                    }
                } else if (prefs.getInt("LoginType", 0) == 13) {
                    // A type 13 login is replayed as type 3 from the "_13" slot.
                    requestLogin(prefs.getString("AccID_13", ""), 3, prefs.getString("Token_13", ""), "");
                } else {
                    enableLoginButtons();
                }
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
    }
}
