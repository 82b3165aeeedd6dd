/*
 * Runs a phone-number sign-in screen that, depending on the "Bind" extra, either logs into a game
 * account or binds a phone number to the account already signed in. onCreate reads the GameID and
 * Bind extras and wires a nation spinner, a send-code button and a submit button; submit routes to
 * bindAccount when isBind is set, and to loginGame otherwise. Both methods build an md5 sign over
 * request fields, POST them with Ion, and handle the JSON reply in an asynchronous callback that
 * writes to the "Preference" SharedPreferences file. Login success broadcasts loginSuccessAction
 * and closes the screen; other outcomes show a ConfirmDialog whose confirm runs execute.
 */
package com.velmerex.softstarsdk;

import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.CountryCodeSelectedListener;
import app.payment.PhoneLoginCallback;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.net.ConnectException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhoneLogin extends Activity implements CheckedAction {

    /**
     * Appending AnalyticsApplication.packageName gives each host package its own success and error
     * action strings, so two apps embedding this code broadcast different actions.
     */
    public static final String loginSuccessAction = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.packageName;
    public static final String loginErrorAction = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.packageName;
    /**
     * Chosen once per instance; every request below picks its test or production host from this
     * flag.
     */
    public final boolean isTestServer = AnalyticsApplication.isDebug();
    public String phone,gameId,verifyType,url,guid;
    /**
     * codes is sent with every request, as Codes or inside Desc. countdown gates
     * sendVerificationCode: a code is requested only while it is 0, and any other value shows a
     * wait toast with that many seconds.
     */
    public int codes,layoutId,countdown = 0;
    public Button verifyButton,submitButton;
    public Spinner nationSpinner;
    public EditText phoneField,verificationField;
    public ArrayAdapter nationAdapter;
    public Handler handler;
    public Runnable countdownTask;
    public ConfirmDialog dialog;
    /**
     * isBind comes from the "Bind" extra and selects bind or login in submit, in the code type and
     * in back navigation. bindSuccess turns true only after the server confirms a bind, and
     * execute reads it.
     */
    public boolean isBind ,bindSuccess = false;
    public SharedPreferences preferences;
    public FirebaseAnalytics analytics;
    public String sdkVersion,apkVersion;


    /**
     * Each call replaces the dialog field, and its callback is this activity, so confirming runs
     * execute, which dismisses the most recent dialog.
     */
    public final void showDialog(String title,String text){
        dialog = new ConfirmDialog(PhoneLogin.this,title,text);
        dialog.callback = this;
        dialog.show();
    }

    /**
     * Signs and sends the bind request with the credentials of the current login. LoginType picks
     * the key suffix: 4 uses unsuffixed keys; 7, 10 and 13 use "_7", "_10" and "_13"; any other
     * value, including the default 0 when the key is absent, uses "_0". Example: LoginType 10
     * reads Uid_10, AccID_10 and Token_10.
     */
    public final void bindAccount(String phone,String verification){
        SharedPreferences Preference=getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int logintype=Preference.getInt("LoginType",0);
        String uid = "";
        if(logintype!=4)
            uid=Preference.getString(logintype==7 ? "Uid_7" : logintype==10 ? "Uid_10" : logintype==13 ? "Uid_13" : "Uid_0","");
        else
            uid=Preference.getString("Uid","");
        // The same lookup is repeated for AccID and then Token against the same file and
        // LoginType, so all three values come from one suffix.
        SharedPreferences Preference_AccID=getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int logintype_AccID=Preference_AccID.getInt("LoginType",0);
        String accId ="";
        if(logintype_AccID!=4)
            accId=Preference_AccID.getString(logintype_AccID==7 ? "AccID_7" : logintype_AccID==10 ? "AccID_10" : logintype_AccID==13 ? "AccID_13" : "AccID_0","");
        else
            accId=Preference_AccID.getString("AccID","");

        SharedPreferences Preference_Token=getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int logintype_Token=Preference_Token.getInt("LoginType",0);
        String token="";
        if(logintype_Token!=4)
            token=Preference_Token.getString(logintype_Token==7 ? "Token_7" : logintype_Token==10 ? "Token_10" : logintype_Token==13 ? "Token_13" : "Token_0","");
        else
            token=Preference_Token.getString("Token","");
        // Seconds since the epoch; the same value is sent as timecall and mixed into the sign, so
        // both must use this one variable.
        long timecall = System.currentTimeMillis()/1000;
        try {
            // Encoding happens before the sign string is built, so the signed and the sent AccID
            // are both the encoded form; if encoding throws, accId keeps its raw value.
            accId = URLEncoder.encode(accId);

        }catch (Exception e){

        }
        // Fields are concatenated without separators in this order: accId, uid, key constant,
        // timecall, token. Reordering them changes the digest.
        String authstring = accId + uid + "YOUR_SIGN_KEY" + timecall + token;

        // md5 signature of the request fields
        String sign = "";
        try{
            // Digest of the default-charset bytes. Each byte is formatted as two uppercase hex
            // digits, so a byte of -1 becomes "FF", and the whole is then lowercased into a
            // 32-character hex string. If anything throws, sign stays empty and the request is
            // still sent.
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(authstring.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte item:digest)
                hex.append(String.format("%02X",item));
            sign = hex.toString().toLowerCase();
        }catch (Exception e){ }

        // Desc carries the selected codes value and the typed verification code as one JSON
        // object, sent as a string parameter.
        JSONObject desc = new JSONObject();
        try {

            desc.put("Codes",codes);
            desc.put("AuthCodes",verification);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String checkdesc = desc.toString();

        // The url field is overwritten by each request, so it holds only the last endpoint used.
        url= isTestServer ? "https://test-auth.example/auth_sdk/accBind/" : "https://auth.example/auth_sdk/accBind/";
        Ion.with(this).load("POST",url)
                .setBodyParameter("AccID",accId)
                .setBodyParameter("Uid",uid)
                .setBodyParameter("Token",token)
                .setBodyParameter("timecall",String.valueOf(timecall))
                .setBodyParameter("GameID",gameId)
                .setBodyParameter("BindUid",phone)
                .setBodyParameter("PartID","MobilePhone")
                .setBodyParameter("sign",sign)
                .setBodyParameter("Desc",checkdesc)

                .asString()
                .setCallback((e, result) -> {
                    // Any failure here lands in the catch and shows the generic bind error. That
                    // covers an unparseable or absent result, a missing auth or desc key, or a
                    // non-numeric auth.
                    try {
                        JSONObject obj = new JSONObject(result);
                        String auth = obj.getString("auth");
                        // Read as a string for the failure dialog; on success desc is read again
                        // below as an object.
                        String descresult = obj.getString("desc");
                        // auth is compared as a number, so "1" succeeds; any other number shows
                        // the server's desc text.
                        if(Integer.parseInt(auth)==1){
                            JSONObject accountInfo = obj.getJSONObject("desc");
                            String flag = accountInfo.getString("AccWSGFlag");

                            // Uses the preferences field assigned at the end of onCreate, which
                            // points at the same "Preference" file; the three writes are separate
                            // apply calls.
                            preferences.edit().putString("SGAccID",accountInfo.getString("SGAccID")).apply();
                            preferences.edit().putString("AccWSGFlag",accountInfo.getString("AccWSGFlag")).apply();
                            // optString yields "" for a missing key as well as an empty one, and
                            // both cases store "0".
                            if("".equals(accountInfo.optString("PartnerName")))
                                preferences.edit().putString("PartnerName","0").apply();
                            else
                                preferences.edit().putString("PartnerName",accountInfo.getString("PartnerName")).apply();

                            // Set before the dialog is shown, so confirming it makes execute
                            // finish the activity.
                            bindSuccess = true;
                            showDialog("帳號綁定", "手機門號綁定成功");

                        }else {
                            showDialog("帳號綁定", descresult);
                        }

                    }catch (Exception ex){
                        showDialog("帳號綁定", "錯誤:帳號綁定錯誤");
                    }

                });
    }

    /**
     * Signs and sends a type-7 login, with the verification code as the password, along with
     * device and attribution details.
     */
    public final void loginGame(String phone,String verification){
        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        long timecall = System.currentTimeMillis()/1000;
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // A Build.MODEL that already starts with the manufacturer is used alone, with its first
        // letter uppercased. Otherwise the manufacturer is capitalised and prefixed: manufacturer
        // "abc" with model "X1" gives "Abc X1", and model "abc X1" also gives "Abc X1".
        if (model.startsWith(manufacturer)) {
            if(model.length()==0)
                model = "";
            else{
                char first = model.charAt(0);
                if (Character.isUpperCase(first) == false)
                    model = Character.toUpperCase(first) + model.substring(1);
            }

        } else {
            StringBuilder deviceName = new StringBuilder();
            if(manufacturer==null || manufacturer.length()==0)
                manufacturer = "";
            else{
                char first = manufacturer.charAt(0);
                if (Character.isUpperCase(first) == false)
                    manufacturer = Character.toUpperCase(first) + manufacturer.substring(1);
            }
            deviceName.append(manufacturer).append(" ").append(model);
            model = deviceName.toString();
        }
        try {
            // URL encoding turns spaces into "+", so "Abc X1" is sent as "Abc+X1".
            model = URLEncoder.encode(model);
        }catch (Exception e){ }
        String deviceId = "";
        try {
            deviceId = URLEncoder.encode(deviceId);
        }catch (Exception e){ }
        String osVersion = Build.VERSION.RELEASE;

        try{
            // Encoded before signing, so the sign covers exactly the Pwd value sent.
            verification= URLEncoder.encode(verification);
        }catch (Exception e){
        }
        // Sign order here is phone, encoded verification, timecall, gameId, key constant; phone
        // itself is not encoded.
        String authstring = phone + verification + timecall + gameId + "YOUR_LOGIN_SIGN_KEY";

        // md5 signature of the request fields
        String sign = "";
        try{
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(authstring.getBytes());
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder();
            for (byte item:digest)
                hex.append(String.format("%02X",item));
            sign = hex.toString().toLowerCase();
        }catch (Exception e){ }
        // Attribution values come from preferences, falling back to "null_source" and
        // "null_campaign" when those keys were never written.
        String appsflyer = AppsFlyerLib.getInstance().getAppsFlyerUID(this);
        String mediasource;
        String campaign;
        SharedPreferences Preference=getSharedPreferences("Preference", Context.MODE_PRIVATE);
        mediasource=Preference.getString("mediasource","null_source");
        campaign=Preference.getString("campaign","null_campaign");

        JSONObject desc = new JSONObject();
        try {
            desc.put("Codes",codes);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        String checkdesc = desc.toString();

        url= isTestServer ? "https://test-auth.example/auth_login/auth_game/" : "https://auth.example/auth_login/auth_game/";
        // 15-second timeout. LoginType is fixed at 7, which matches the "_7" keys saved on success
        // and the suffix bindAccount later reads.
        Ion.with(this).load("POST", url)
                .setTimeout(15000)
                .setBodyParameter("LoginType",String.valueOf(7))
                .setBodyParameter("AccID",phone)
                .setBodyParameter("Pwd",verification)
                .setBodyParameter("GameID",gameId)
                .setBodyParameter("SdkNo",sdkVersion)
                .setBodyParameter("ApkNo",apkVersion)
                .setBodyParameter("timecall",String.valueOf(timecall))
                .setBodyParameter("Email","")
                .setBodyParameter("sign",sign)
                .setBodyParameter("PhoneID",deviceId)
                .setBodyParameter("PhoneModel",model)
                .setBodyParameter("OsVersion",osVersion)
                .setBodyParameter("Platform","1")
                .setBodyParameter("AppsflyerId",appsflyer)
                .setBodyParameter("AppsflyerMediaSource",mediasource)
                .setBodyParameter("AppsflyerCampaign",campaign)
                .setBodyParameter("Desc",checkdesc)

                .asString()
                .setCallback((e, result) -> {
                    try {
                        if(e != null)
                            throw e; // a timeout or a refused connection: the branches below name it
                        JSONObject obj = new JSONObject(result);
                        String auth = obj.getString("auth");
                        // The success path saves LoginType first, logs login_mobile and
                        // login_total to AppsFlyer, the Facebook logger and Firebase, then stores
                        // session fields, broadcasts and finishes.
                        if(Integer.parseInt(auth)==1){
                            JSONObject desc1 = obj.getJSONObject("desc");

                            SharedPreferences Preference1=getSharedPreferences("Preference", Context.MODE_PRIVATE);
                            Preference1.edit().putInt("LoginType", 7).apply();
                            HashMap<String, Object> eventValue = new HashMap<String, Object>();
                            eventValue.put("login_mobile", "login_mobile");
                            AppsFlyerLib.getInstance().logEvent(this, "login_mobile", eventValue);
                            Bundle logbundle = new Bundle();
                            logbundle.putString("login_mobile", "login_mobile");
                            logger.logEvent("login_mobile", logbundle);
                            HashMap<String, Object> event = new HashMap<String, Object>();
                            event.put("login_total", "login_total");
                            AppsFlyerLib.getInstance().logEvent(this, "login_total", event);
                            AppsFlyerLib.getInstance().setCustomerUserId(desc1.getString("Uid"));
                            Bundle logBundle1 = new Bundle();
                            logBundle1.putString("login_total", "login_total");
                            logger.logEvent("login_total", logBundle1);
                            analytics.logEvent("login_total", logBundle1);

                            // These three game IDs get a "G." prefix: Guid "123" with gameId "NAS"
                            // becomes "G.123", and that prefixed value is both stored as Guid_7
                            // and broadcast.
                            if(gameId.equals("NAS")||gameId.equals("NBG")||gameId.equals("NBJ"))
                            {
                                guid = "G."+ desc1.getString("Guid");
                            }else
                                guid = desc1.getString("Guid");

                            // getString throws JSONException for any missing key. That skips the
                            // remaining writes and the broadcast and shows the read-error dialog,
                            // though writes already applied, such as LoginType at 268, stay.
                            Preference1.edit().putString("Uid_7",desc1.getString("Uid")).apply();
                            Preference1.edit().putString("Guid_7",guid).apply();
                            Preference1.edit().putString("AccID_7",desc1.getString("AccID")).apply();
                            Preference1.edit().putString("SGAccID_7",desc1.getString("SGAccID")).apply();
                            Preference1.edit().putString("RecoveryID_7",desc1.getString("RecoveryID")).apply();
                            Preference1.edit().putString("Token_7",desc1.getString("Token")).apply();
                            Preference1.edit().putString("ProjectID_7",desc1.getString("ProjectID")).apply();
                            Preference1.edit().putString("CreateDate_7",desc1.getString("CreateDate")).apply();
                            Preference1.edit().putString("LastLogin_7",desc1.getString("LastLogin")).apply();

                            analytics.setUserId(desc1.getString("Uid"));

                            Preference1.edit().putString("Float_Acc",desc1.getString("Float_Acc")).apply();
                            Preference1.edit().putString("Float_Order",desc1.getString("Float_Order")).apply();
                            Preference1.edit().putString("Float_Service",desc1.getString("Float_Service")).apply();
                            Preference1.edit().putString("Float_Fans",desc1.getString("Float_Fans")).apply();
                            Preference1.edit().putString("Float_News",desc1.getString("Float_News")).apply();
                            Preference1.edit().putString("Float_Award",desc1.getString("Float_Award")).apply();
                            Preference1.edit().putString("Float_Award_Hami",desc1.getString("Float_Award_Hami")).apply();

                            Preference1.edit().putString("AccWSGFlag",desc1.getString("AccWSGFlag")).apply();

                            // SDK_LOGIN records whether the last login succeeded; the rejection
                            // branch resets it to false.
                            Preference1.edit().putBoolean("SDK_LOGIN",true).apply();
                            Preference1.edit().putInt("LoginType", 7).apply();
                            if("".equals(desc1.optString("PartnerName")))
                                Preference1.edit().putString("PartnerName","0").apply();
                            else
                                Preference1.edit().putString("PartnerName",desc1.getString("PartnerName")).apply();

                            // apply updates the in-memory preferences at once, so a receiver in
                            // this process reading "Preference" sees the values written above.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra("Guid", guid);
                            broadcastIntent.putExtra("Token", desc1.getString("Token"));
                            broadcastIntent.setAction(loginSuccessAction);
                            // Restricts delivery of the Guid and Token extras to receivers in this
                            // app's own package.
                            broadcastIntent.setPackage(getPackageName());
                            sendBroadcast(broadcastIntent);
                            // Success closes the screen directly, without a dialog.
                            finish();
                        }else {
                            // On rejection the activity stays open for another attempt, after
                            // broadcasting the server's desc and showing it in a dialog.
                            SharedPreferences  Preference2=getSharedPreferences("Preference", Context.MODE_PRIVATE);
                            Preference2.edit().putBoolean("SDK_LOGIN",false).apply();
                            String descresult = obj.getString("desc");
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.putExtra("desc", descresult);
                            broadcastIntent.setAction(loginErrorAction);
                            sendBroadcast(broadcastIntent);

                            showDialog("平台登入", descresult);
                        }


                    }catch (JSONException ex){
                        // Reached for a malformed reply or any missing key, including one missed
                        // partway through the success writes.
                        showDialog("平台登入", "資料庫讀取資料錯誤");
                    }
                    catch (Exception ex){
                        // The error rethrown from the callback is mapped to a timeout message, a
                        // connection message, or a generic login error.
                        if(ex instanceof TimeoutException)
                            showDialog("平台登入", "連線逾時，請確認您的網路狀態再重新嘗試");
                        else if(ex instanceof ConnectException)
                            showDialog("平台登入", "連線失敗，請確認您的網路狀態再重新嘗試");
                        else {
                            showDialog("平台登入", "平台登入錯誤");
                        }

                    }

                });

    }

    /**
     * Requests a code for the typed phone number, typed "AccBind" or "Login" to match the mode.
     * The number is stored in the phone field at request time, and the reply goes to
     * PhoneLoginCallback, which is given this activity.
     */
    private void sendVerificationCode(View view) {
        if(countdown==0){
            verifyType = isBind? "AccBind":"Login";
            phone = phoneField.getText().toString();
            url= isTestServer ? "https://test-auth.example/auth_sdk/sendPhoneAuth/" : "https://auth.example/auth_sdk/sendPhoneAuth/";
            Ion.with(this).load("POST",url)
                    .setTimeout(15000)
                    .setBodyParameter("Type",verifyType)
                    .setBodyParameter("GameID",gameId)
                    .setBodyParameter("Codes",String.valueOf(codes))
                    .setBodyParameter("Phone",phone)
                    .asString()
                    .setCallback(new PhoneLoginCallback(PhoneLogin.this));

        }else
            Toast.makeText(PhoneLogin.this, "請等待" + countdown +"秒後再獲取驗證碼", Toast.LENGTH_SHORT).show();
    }

    /**
     * Confirm handler for every dialog opened by showDialog. It closes the screen only after a
     * successful bind, so login errors and bind errors leave the user on the form.
     */
    @Override
    public final void execute() {
        dialog.dismiss();
        if(bindSuccess)
            finish();

    }
    @Override
    public final void onBackPressed(){
        Intent intent = new Intent();
        if(isBind){
            intent.setClass(PhoneLogin.this, AccountManager.class);
        }else{
            intent.putExtra("GAME_ID", gameId);
            intent.setClass(PhoneLogin.this, sdk_login.class);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is called further down.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Hides the status and navigation bars in sticky immersive mode, with layout drawn as if
        // they were absent.
        getWindow().getDecorView().setSystemUiVisibility((
                                                                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                )

                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
        );
        // Layout and view IDs are resolved by name in the host package at runtime; getIdentifier
        // returns 0 for a name that does not exist.
        layoutId= getResources().getIdentifier("phonelogin", "layout", this.getPackageName());
        int nationSpinnerId= getResources().getIdentifier("nationspinner", "id", this.getPackageName());
        int phonefieldId= getResources().getIdentifier("phonefield", "id", this.getPackageName());
        int verificationFieldId= getResources().getIdentifier("typeverification", "id", this.getPackageName());
        int verifyId= getResources().getIdentifier("verify", "id", this.getPackageName());
        int phoneloginId= getResources().getIdentifier("phonelogin", "id", this.getPackageName());
        int spinneritemsId= getResources().getIdentifier("spinner", "layout", this.getPackageName());

        // The launching intent must carry extras, and getExtras returning null would throw here.
        // An absent "Bind" reads as false, meaning login mode.
        Bundle extras = getIntent().getExtras();
        gameId = extras.getString("GameID");
        isBind = extras.getBoolean("Bind");

        analytics = FirebaseAnalytics.getInstance(PhoneLogin.this);

        setContentView(layoutId);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        // 設定Activity以外處無法取消Dialog
        this.setFinishOnTouchOutside(false);

        nationSpinner = findViewById(nationSpinnerId);
        phoneField = findViewById(phonefieldId);
        verificationField = findViewById(verificationFieldId);
        verifyButton = findViewById(verifyId);
        submitButton = findViewById(phoneloginId);

        // Spinner entries are in this order and index 0 is preselected. Selection changes go to
        // CountryCodeSelectedListener, which is given this activity.
        String[] nation = {"台灣", "香港", "澳門"};
        nationAdapter = new ArrayAdapter<String>(PhoneLogin.this, spinneritemsId, nation);
        nationAdapter.setDropDownViewResource(spinneritemsId);
        nationSpinner.setAdapter(nationAdapter);
        nationSpinner.setSelection(0);
        nationSpinner.setGravity(Gravity.LEFT);
        nationSpinner.setOnItemSelectedListener(new CountryCodeSelectedListener(this));
        verifyButton.setTextColor(Color.parseColor("#000000"));
        verifyButton.setOnClickListener(this::sendVerificationCode);
        submitButton.setOnClickListener(v -> {
            if(isBind){
                // Only null text is rejected; empty fields pass through and are sent as empty
                // strings.
                if(phoneField.getText()==null || verificationField.getText()==null){
                }else {
                    phone = phoneField.getText().toString();
                    String verification = verificationField.getText().toString();
                    bindAccount(phone,verification);
                }
            }else {
                if(phoneField.getText()==null || verificationField.getText()==null){
                }else {
                    phone = phoneField.getText().toString();
                    String verification = verificationField.getText().toString();
                    loginGame(phone,verification);
                }
            }
        });
        // Assigned after the click listeners are set, which is fine because bindAccount's callback
        // reads it only after a user click and a server reply.
        preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        String version = preferences.getString("Version","");
        // sdkVersion is the text after the first colon in the part before the first underscore:
        // "SDK:1.2_X" yields "1.2". Version must contain a colon there, or indexing [1] throws.
        String[] versions = version.split("_");
        sdkVersion = versions[0].split(":")[1];

        PackageInfo packageInfo = null;
        int versionCode = 0;
        PackageManager manager = getPackageManager();
        try {
            packageInfo = manager.getPackageInfo(getPackageName(),0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Built from the installed versionCode, so 42 gives "G_42", and "G_0" if the package
        // lookup fails.
        apkVersion = "G_"+versionCode;
    }
}
