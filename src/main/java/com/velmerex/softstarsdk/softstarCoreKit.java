/*
 * Serves as the entry point a game calls into this SDK: one instance per host Activity keeps the
 * game id, pay tag, server id and character name in fields and in the "Preference" shared
 * preferences file. Each sdk_ method turns that state into an Intent for a screen or service, or
 * into an Ion POST to a test or live host. Results come back through broadcasts, whose actions are
 * registered on the single eventReceiver at construction, and through the static listener fields
 * set by the setOn methods. Call setServerID and setChaname before any method that reads serverId
 * or chaName, because intents copy those values when they are built. Call unregisterReceiver when
 * the activity is done.
 */
package com.velmerex.softstarsdk;

import app.payment.FloatingTouchView;
import app.payment.ListResultCallback;
import app.payment.OnServiceCloseListener;
import app.payment.SdkEventReceiver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements OnServiceCloseListener so this object can be handed to the floating touch view as its
 * close listener.
 */
@SuppressWarnings("unused")
public class softstarCoreKit implements OnServiceCloseListener {

    /**
     * Each broadcast action name ends with AnalyticsApplication.packageName, so builds with
     * different values of it use different actions; registerEventReceivers subscribes
     * eventReceiver to these names.
     */
    public final static String fbLoginSuccessAction = "com.softstarSDK.FB_LOGIN_SUCCESS_" + AnalyticsApplication.packageName;
    public final static String fbLoginCanceledAction = "com.softstarSDK.FB_LOGIN_CANCELED_" + AnalyticsApplication.packageName;
    public final static String fbLoginErrorAction = "com.softstarSDK.FB_LOGIN_ERROR_" + AnalyticsApplication.packageName;
    public final static String sdkLoginSuccessAction = "com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.packageName;
    public final static String getFbAppIdAction = "com.softstarSDK.GET_FBAPP_ID_" + AnalyticsApplication.packageName;
    public final static String sdkLoginErrorAction = "com.softstarSDK.SDK_LOGIN_ERROR_" + AnalyticsApplication.packageName;
    public final static String sdkPaymentResultAction = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.packageName;
    public final static String sdkVersionCheckAction = "com.softstarSDK.SDK_VERSION_CHECK_" + AnalyticsApplication.packageName;
    public final static String sdkLogoutAction = "com.softstarSDK.SDK_LOOUT_" + AnalyticsApplication.packageName;
    public final static String sdkCheckPurchasedAction = "com.softstarSDK.SDK_CHECKPURCHASED_" + AnalyticsApplication.packageName;
    public final static String sdkPaymentCurrencyAction = "com.softstarSDK.SDK_PAYMENTCURRENCY_" + AnalyticsApplication.packageName;
    /**
     * Chooses between the test and live host in each request URL below; it is read once into a
     * static final, so it cannot change while the process runs.
     */
    public final static boolean isTestServer = AnalyticsApplication.debugMode;

    public final Activity activity;
    /**
     * One receiver object serves every action filter, so a single unregister call drops all of its
     * registrations.
     */
    public final SdkEventReceiver eventReceiver = new SdkEventReceiver();
    public SharedPreferences preferences;
    /**
     * These listeners are static, so all instances share them and they outlive any one instance;
     * each setOn method replaces the previous value, and other classes can read them without
     * holding this object.
     */
    public static OnLoginEvent loginEvent;
    public static OnBuyEvent buyEvent;
    public static OnCheckPurchaseEvent checkPurchaseEvent;
    public static OnPaymentCurrencyEvent paymentCurrencyEvent;
    public static OnGetServerListEvent getServerListEvent;
    public static OnLogoutEvent logoutEvent;
    public static OnVersionEvent versionEvent;
    /**
     * gameId and payTag are static as well: a later instance overwrites gameId, and payTag keeps
     * its earlier value when the new id has no suffix.
     */
    public static String gameId;
    public static String payTag;
    /**
     * These are null until setServerID and setChaname are called, and they are copied into intents
     * and request bodies at call time.
     */
    public String serverId;
    public String chaName;
    /**
     * Each network method overwrites this field just before it sends its request.
     */
    public String requestUrl;
    /**
     * Set from the server reply only when a version check returns auth 1; showVersionDialog reads
     * it to choose between opening the store and just finishing.
     */
    public String versionMessage;
    public int versionCode;
    public String fanpageUrl;
    /**
     * Null while no floating view exists; createEasyTouchView builds one only when this is null,
     * and closeEasyTouchView resets it.
     */
    public FloatingTouchView easyTouchView;
    public FirebaseAnalytics analytics;

    public softstarCoreKit(Activity activity, String id)
    {
        this.activity = activity;
        // 遊戲ID + 儲值狀態(可有可無)
        String[] ids = id.split("_");
        // For example, "123_ab" gives gameId "123" and payTag "ab", "123" gives only gameId, and
        // for "1_2_3" the third part is ignored.
        gameId = ids[0];
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("GameID", gameId).apply();
        // hasMessage is reset to false each time an instance is constructed.
        preferences.edit().putBoolean("hasMessage", false).apply();

        // Without a suffix, neither payTag nor the stored PayTag is touched, so both keep any
        // earlier value.
        if (ids.length > 1) {
            payTag = ids[1];
            preferences.edit().putString("PayTag", payTag).apply();
        }

        // The version is stored first, and the receivers are registered before any method can send
        // one of the broadcasts they listen for.
        sdk_version();
        registerEventReceivers();

        // Starts AppsFlyer on the application, with IMEI and Android ID collection switched off.
        AppsFlyerLib.getInstance().start(activity.getApplication());
        AppsFlyerLib.getInstance().setCollectIMEI(false);
        AppsFlyerLib.getInstance().setCollectAndroidID(false);

        // Firebase default event parameters are set to an empty Bundle.
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        analytics.setDefaultEventParameters(bundle);

        // Builds a Google Sign-In client for this activity that requests the email scope.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        GoogleSignIn.getClient(activity, gso);

        // POST_NOTIFICATIONS is a runtime permission from API 33. The request uses code 1, and the
        // user's answer goes to the host activity's onRequestPermissionsResult.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 1);
        }
    }

    @Deprecated
    public void doGameLog()
    {
        // Posts a login log entry, signed with the MD5 of guid, gameId, serverId and the time,
        // joined with a fixed key.
        String guid = getGuid();
        // The time is in seconds, not milliseconds: 1700000000123 ms becomes "1700000000".
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        String text = guid + gameId + serverId + time + "YOUR_SIGN_KEY";
        // Stays empty if the digest cannot be computed; the request is still sent.
        String sign = "";

        try {
            MessageDigest md = MessageDigest.getInstance("md5");
            md.update(text.getBytes());
            byte[] digest = md.digest();
            StringBuilder sb = new StringBuilder();
            // %02X keeps leading zeros, so byte 0x0A becomes "0A" and the 16 digest bytes always
            // make 32 hex characters before lowercasing.
            for (byte b : digest) {
                sb.append(String.format("%02X", b));
            }
            sign = sb.toString().toLowerCase();
        } catch (Exception ex) {
        }

        requestUrl = (isTestServer)
                ? "https://mmm-ts.gamesvc.example/auth_sdk/game_loginlog/"
                : "https://mmm.gamesvc.example/auth_sdk/game_loginlog/";

        // The reply is not read; the callback is empty.
        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl)
                .setBodyParameter("Guid", guid)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("timecall", time)
                .setBodyParameter("ServerID", serverId)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback((e, result) -> {});
    }

    public void sdk_service()
    {
        // The extras are copied here, so later setServerID or setChaname calls do not reach a
        // screen that is already open.
        Intent intent = new Intent(activity, sdk_service.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        activity.startActivity(intent);
    }

    public void sdk_fanpage()
    {
        // Asks the server for the fan page of gameId; the reply must be JSON with a string "auth"
        // and a "desc".
        requestUrl = (isTestServer)
                ? "https://mmm-ts.gamesvc.example/auth_sdk/FansUrl/"
                : "https://mmm.gamesvc.example/auth_sdk/FansUrl/";

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl + gameId)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        JSONObject jsonobject = new JSONObject(result);
                        // auth arrives as a string and is parsed as an integer; a non-numeric
                        // value throws and falls through to the fixed toast in the catch.
                        int data = Integer.valueOf(jsonobject.getString("auth"));
                        if (data == 1) {
                            fanpageUrl = jsonobject.getString("desc");
                            PackageManager packageManager = activity.getPackageManager();
                            Uri uri;

                            try {
                                packageManager.getPackageInfo("com.facebook.katana", 0);
                                uri = Uri.parse("fb://facewebmodal/f?href=" + fanpageUrl);
                            } catch (PackageManager.NameNotFoundException notInstalled) {
                                uri = Uri.parse(fanpageUrl);
                            }

                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            activity.startActivity(intent);
                        } else {
                            // For any auth other than 1, the server's desc text is shown as the
                            // toast.
                            String error = jsonobject.getString("desc");
                            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception ex) {
                        // A parse error, a missing field or a failed request all end here with a
                        // fixed message.
                        Toast.makeText(activity, "讀取粉絲團頁面失敗", Toast.LENGTH_LONG).show();
                    }
                });
    }

    public void sdk_account()
    {
        Intent intent = new Intent(activity, AccountManager.class);
        activity.startActivity(intent);
    }

    public void sdk_newspage()
    {
        Intent intent = new Intent(activity, NewsPage.class);
        intent.putExtra("GAME_ID", gameId);
        activity.startActivity(intent);
    }

    public void sdk_order()
    {
        Intent intent = new Intent(activity, OrderRecords.class);
        intent.putExtra("GAME_ID", gameId);
        activity.startActivity(intent);
    }

    public void sdk_reward()
    {
        Intent intent = new Intent(activity, RewardPage.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        activity.startActivity(intent);
    }

    public void sdk_login()
    {
        // Same as sdk_login(String) with an empty style.
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", "");
        activity.startActivity(intent);
    }

    public void sdk_login(String style)
    {
        Intent intent = new Intent(activity, sdk_login.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("style", style);
        activity.startActivity(intent);
    }

    public int sdk_getLoginType()
    {
        int type = 0;
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        if (preferences.getInt("LoginType", 0) != 0) {
            // Maps the stored LoginType: 0 or unset gives 0, any of 3, 4, 6, 7, 10 or 13 is
            // returned unchanged, and any other value, such as 5, gives -1.
            type = (preferences.getInt("LoginType", 0) == 3) ? 3
                    : (preferences.getInt("LoginType", 0) == 4) ? 4
                    : (preferences.getInt("LoginType", 0) == 6) ? 6
                    : (preferences.getInt("LoginType", 0) == 7) ? 7
                    : (preferences.getInt("LoginType", 0) == 10) ? 10
                    : (preferences.getInt("LoginType", 0) == 13) ? 13
                    : -1;
        } else {
            type = 0;
        }

        return type;
    }

    public void sdk_checkPurchased()
    {
        // Runs as a service rather than a screen; payTag is null here if no instance has ever
        // received an id with a suffix.
        Intent intent = new Intent(activity, CheckPurchase.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("PayTag", payTag);
        activity.startService(intent);
    }

    public void sdk_getPaymentCurrency(String id)
    {
        // Only the given query id is passed; no other state of this object goes to the service.
        Intent intent = new Intent(activity, PaymentCurrency.class);
        intent.putExtra("QUERY_ID", id);
        activity.startService(intent);
    }

    public String sdk_version()
    {
        // Returns a fixed string and also rewrites the Version preference, so each call refreshes
        // the stored copy.
        String currentVersion = "Ver:4.0.20d_2024/06/12";
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("Version", currentVersion).apply();
        return currentVersion;
    }

    public void sdk_buy()
    {
        // Started for a result with request code 1, so the outcome arrives in the host activity's
        // onActivityResult.
        Intent intent = new Intent();
        intent.setClass(activity, softstarPayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        activity.startActivityForResult(intent, 1);
    }

    public void sdk_buy_m(String id)
    {
        // Same as sdk_buy() with an added CardPayID extra.
        Intent intent = new Intent();
        intent.setClass(activity, softstarPayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        intent.putExtra("CardPayID", id);
        activity.startActivityForResult(intent, 1);
    }

    // 遊戲內跳轉購買專用
    public void sdk_buy(String id) {
        // Unlike the two calls above, this uses startActivity, so no activity result comes back;
        // item_id carries the id argument.
        Intent intent = new Intent();
        intent.setClass(activity, IngamePayment.class);
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra("server_id", serverId);
        intent.putExtra("chaname", chaName);
        intent.putExtra("PayTag", payTag);
        intent.putExtra("item_id", id);
        activity.startActivity(intent);
    }

    public void sdk_versioncheck()
    {
        // Compares the installed versionCode with the number the server returns for gameId.
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo info = null;
        try {
            info = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        versionCode = info.versionCode;

        requestUrl = (isTestServer)
                ? "https://mmm-ts.gamesvc.example/api_service/Get_GameNo/Android/"
                : "https://mmm.gamesvc.example/api_service/Get_GameNo/Android/";

        Ion.with(activity.getApplicationContext())
                .load("POST", requestUrl + gameId)
                .asString()
                .setCallback((e, result) -> {
                    try {
                        String message;
                        JSONObject jsonobject = new JSONObject(result);
                        int data = Integer.valueOf(jsonobject.getString("auth"));
                        // auth 1 means desc holds the required version number.
                        if (data == 1) {
                            versionMessage = jsonobject.getString("desc");
                            if (versionMessage == null)
                                message = "版本檢查失敗";
                            else {
                                data = Integer.valueOf(versionMessage);
                                // The app counts as current when the server number is not above
                                // the installed one: server 42 with installed 42 sends the OK
                                // broadcast, while server 43 shows the update dialog.
                                if (data <= versionCode)
                                {
                                    Intent intent = new Intent();
                                    intent.putExtra("RESULT", "Version Check OK");
                                    intent.setAction(sdkVersionCheckAction);
                                    // setPackage limits the broadcast to this app, where
                                    // registerEventReceivers has subscribed eventReceiver to this
                                    // action.
                                    intent.setPackage(activity.getPackageName());
                                    activity.sendBroadcast(intent);
                                    // Returning here skips the dialog.
                                    return;
                                }

                                message = "目前版本需要更新，將至Google Play下載更新版";
                            }
                        } else {
                            // For any other auth, the dialog shows the server's desc plus a fixed
                            // contact hint, and versionMessage is not assigned on this path.
                            message = jsonobject.getString("desc")
                                    + "，還請至粉絲團私訊中心進行諮詢，謝謝。";
                        }

                        // Reached for both the outdated case and the server-error case; if parsing
                        // or the request fails, the catch runs instead and neither a dialog nor a
                        // broadcast appears.
                        showVersionDialog(message);
                    } catch (Exception ex) {
                    }
                });
    }

    public void unregisterReceiver()
    {
        // One call removes eventReceiver from all its filters. Unregistering a receiver that is
        // not registered throws IllegalArgumentException, which is ignored, so repeated calls do
        // nothing more.
        try {
            if (activity != null) {
                activity.unregisterReceiver(eventReceiver);
            }
        } catch (IllegalArgumentException ex) {
            // ignore
        }
    }

    public void setChaname(String name)
    {
        // Stores the name both in the field that later intents read and in the Chaname preference.
        chaName = name;
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("Chaname", chaName).apply();
    }

    public void setServerID(String id)
    {
        // Stores the id both in the field that later intents and requests read and in the
        // server_id preference.
        serverId = id;
        preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        preferences.edit().putString("server_id", serverId).apply();
    }

    public void setFirebaseEvent(String event, String params)
    {
        // The event name is also the only bundle key: ("level_up", "5") logs level_up with
        // {level_up: "5"}.
        analytics = FirebaseAnalytics.getInstance(activity);
        Bundle bundle = new Bundle();
        bundle.putString(event, params);
        analytics.logEvent(event, bundle);
    }

    public void setFBEvent(String event, String params)
    {
        // Here the key gets a _params suffix: ("tutorial", "done") logs tutorial with
        // {tutorial_params: "done"}.
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle bundle = new Bundle();
        bundle.putString(event + "_params", params);
        logger.logEvent(event, bundle);
    }

    public void setAFevent(Activity activity, String event, String params)
    {
        // Uses the activity argument, not the field; as in setFirebaseEvent, the map key is the
        // event name.
        HashMap<String, Object> eventValue = new HashMap<>();
        eventValue.put(event, params);
        AppsFlyerLib.getInstance().logEvent(activity, event, eventValue);
    }

    public void trackFBLevel(String level)
    {
        AppEventsLogger logger = AppEventsLogger.newLogger(activity);
        Bundle bundle = new Bundle();
        // fb_mobile_level_achieved with an fb_level parameter is the Facebook SDK's standard level
        // event.
        bundle.putString("fb_level", level);
        logger.logEvent("fb_mobile_level_achieved", bundle);
    }

    public void shareLinktoFB(String path)
    {
        ShareDialog shareDialog = new ShareDialog(activity);
        // The dialog appears only when link content can be shown; otherwise the call does nothing.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent content = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(path))
                    .build();
            shareDialog.show(content);
        }
    }

    public void shareImagetoFB(String image)
    {
        // image is a file path; it is decoded with BitmapFactory and offered as a single photo in
        // a share dialog.
        Bitmap bitmap = BitmapFactory.decodeFile(image);
        SharePhoto photo = new SharePhoto.Builder().setBitmap(bitmap).build();
        SharePhotoContent content = new SharePhotoContent.Builder().addPhoto(photo).build();
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.show(content);
    }

    public void showEasyTouchView()
    {
        // GONE hides the view and frees its layout space; both this method and hideEasyTouchView
        // do nothing before createEasyTouchView has run.
        if (easyTouchView != null)
            easyTouchView.floatView.setVisibility(View.VISIBLE);
    }

    public void hideEasyTouchView()
    {
        if (easyTouchView != null)
            easyTouchView.floatView.setVisibility(View.GONE);
    }

    public void createEasyTouchView()
    {
        // Builds at most one view while the field is set, so a second call does nothing; the view
        // is given this object as its close listener.
        if (easyTouchView == null) {
            easyTouchView = new FloatingTouchView(activity, this);
            easyTouchView.showFloatView();
            easyTouchView.showSettingView();
        }
    }

    public void closeEasyTouchView()
    {
        if (easyTouchView != null) {
            Handler handler = easyTouchView.handler;
            if (handler != null) {
                // Pending handler work is cleared first, so nothing queued runs against a view
                // that is being removed.
                handler.removeCallbacksAndMessages(null);
            }
            View floatView = easyTouchView.floatView;
            if (floatView != null) {
                try {
                    // removeViewImmediate detaches the view from the window manager at once; if it
                    // throws, the error is ignored and floatView keeps its value.
                    easyTouchView.windowManager.removeViewImmediate(floatView);
                    easyTouchView.floatView = null;
                } catch (Exception ex) {
                    // ignore
                }
            }
            // The view's listener hears of the close before its timers are stopped.
            easyTouchView.listener.OnCloseService(true);
            TimerTask timerTask = easyTouchView.autoHideTask;
            if (timerTask != null) {
                // Cancelling the auto-hide task and its timer stops later ticks from reaching the
                // closed view.
                timerTask.cancel();
                easyTouchView.autoHideTask = null;
            }
            Timer timer = easyTouchView.autoHideTimer;
            if (timer != null) {
                timer.cancel();
                easyTouchView.autoHideTimer = null;
            }
            // Clearing the field lets the next createEasyTouchView build a fresh view.
            easyTouchView = null;
        }
    }

    public void getServerList() {
        String guid = getGuid();
        requestUrl = (isTestServer)
                ? "https://mpay-ts.gamesvc.example/fac_service/ServerList/"
                : "https://mpay.gamesvc.example/fac_service/ServerList/";
        // The URL is host plus gameId, "/" and guid, so game 12 with guid "abc" posts to
        // .../ServerList/12/abc; ListResultCallback handles the reply.
        String url = requestUrl + gameId + "/" + guid;
        Ion.with(activity.getApplicationContext())
                .load("POST", url)
                .asString()
                .setCallback(new ListResultCallback());
    }

    public interface OnLoginEvent
    {
        void onSuccess(String cmd, String token);
        void onError(String error);
    }
    public void setOnLoginEvent(OnLoginEvent event)
    {
        // Replaces the shared static listener; passing null clears it.
        loginEvent = event;
    }
    public interface OnLogoutEvent
    {
        void onCompleted(String result);
    }
    public void setOnLogoutEvent(OnLogoutEvent event)
    {
        logoutEvent = event;
    }
    public interface OnBuyEvent
    {
        void onCompleted(String result);
    }
    public void setOnBuyEvent(OnBuyEvent event)
    {
        buyEvent = event;
    }
    public interface OnVersionEvent
    {
        void onCompleted(String result);
    }
    public void setOnVersionEvent(OnVersionEvent event)
    {
        versionEvent = event;
    }
    public interface OnCheckPurchaseEvent
    {
        void onCompleted(String result);
    }
    public void setOnCheckPurchaseEvent(OnCheckPurchaseEvent event)
    {
        checkPurchaseEvent = event;
    }
    public interface OnPaymentCurrencyEvent
    {
        void onCompleted(String result);
    }
    public void setOnPaymentCurrencyEventEvent(OnPaymentCurrencyEvent event)
    {
        paymentCurrencyEvent = event;
    }
    public interface OnGetServerListEvent
    {
        void onCompleted(String result);
    }
    public void setOnGetServerListEvent(OnGetServerListEvent event)
    {
        getServerListEvent = event;
    }

    public final void showVersionDialog(String message)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setTitle("版本檢查");
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setNeutralButton("OK", (dialogInterface, which) -> {
            if (versionMessage != null) {
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
                // finishAndRemoveTask exists from API 21; older versions only finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finish();
                }
            } else {
                activity.finish();
            }
        });
        dialog.show();
    }

    public final String getGuid()
    {
        String guid = "";
        SharedPreferences sharedPreferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // LoginType 4 reads Guid; 7, 10 and 13 read Guid_7, Guid_10 and Guid_13; every other
        // value, including 0 and unset, reads Guid_0. A missing key gives an empty string.
        int loginType = sharedPreferences.getInt("LoginType", 0);
        if (loginType == 4) {
            guid = sharedPreferences.getString("Guid", "");
        } else if (loginType == 7) {
            guid = sharedPreferences.getString("Guid_7", "");
        } else if (loginType == 10) {
            guid = sharedPreferences.getString("Guid_10", "");
        } else if (loginType == 13) {
            guid = sharedPreferences.getString("Guid_13", "");
        } else {
            guid = sharedPreferences.getString("Guid_0", "");
        }
        return guid;
    }

    public final void registerEventReceivers()
    {
        // From API 33 the RECEIVER_NOT_EXPORTED flag stops these registrations from receiving
        // broadcasts from other apps; older versions use the overload without a flag. The same
        // receiver is added once per action.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginSuccessAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginCanceledAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginErrorAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginSuccessAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkLoginSuccessAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkLoginErrorAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(getFbAppIdAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkPaymentResultAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkVersionCheckAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkLogoutAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkCheckPurchasedAction), Context.RECEIVER_NOT_EXPORTED);
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkPaymentCurrencyAction), Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginSuccessAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginCanceledAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginErrorAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(fbLoginSuccessAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkLoginSuccessAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkLoginErrorAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(getFbAppIdAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(sdkPaymentResultAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkVersionCheckAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkLogoutAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkCheckPurchasedAction));
            activity.registerReceiver(eventReceiver, new IntentFilter(softstarCoreKit.sdkPaymentCurrencyAction));
        }
    }

    /**
     * Required by OnServiceCloseListener; this class takes no action when the service closes.
     */
    @Override
    public void OnCloseService(boolean close) {}
}
