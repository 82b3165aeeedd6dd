package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;

import app.payment.AppsFlyerAttributionListener;

import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EntryPointsTest {

    @Test
    public void installReferrerBroadcastStoresTheUtmParams() {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source=google-play&utm_medium=cpc&utm_campaign=spring%20sale&gclid=x1"));
        // An always-true await is used as a settling step, so the receiver's writes are in place
        // before the "REF" preferences are read.
        SdkRun.await(() -> true);
        SharedPreferences ref = app.getSharedPreferences("REF", Context.MODE_PRIVATE);
        assertEquals("google-play", ref.getString("utm_source", null));
        assertEquals("cpc", ref.getString("utm_medium", null));
        // Values are stored URL-decoded: "spring%20sale" becomes "spring sale".
        assertEquals("spring sale", ref.getString("utm_campaign", null));
        // Only the utm_ parameters are kept. gclid is in the referrer but not stored.
        assertFalse(ref.contains("gclid"));
    }

    @Test
    public void pushMessagesPostANotificationAndANotificationMessageSetsTheBadgeFlag() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SDKFirebaseMessagingService service = Robolectric.buildService(SDKFirebaseMessagingService.class).create().get();
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);

        Bundle data = new Bundle();
        data.putString("body", "活動開始");
        service.onMessageReceived(new RemoteMessage(data));
        // Both messages are posted under notification id 1, so the second replaces the first
        // rather than adding another.
        Notification posted = shadowOf(notifications).getNotification(1);
        assertEquals("活動開始", posted.extras.getString(Notification.EXTRA_TEXT));
        // API 31+ refuses a PendingIntent without a mutability flag.
        assertTrue(shadowOf(posted.contentIntent).isImmutable());

        Bundle notification = new Bundle();
        // Keys with the gcm.n. prefix are how a RemoteMessage carries a notification payload
        // instead of plain data.
        notification.putString("gcm.n.e", "1");
        notification.putString("gcm.n.body", "客服回覆了您的問題");
        service.onMessageReceived(new RemoteMessage(notification));
        assertEquals("客服回覆了您的問題", shadowOf(notifications).getNotification(1).extras.getString(Notification.EXTRA_TEXT));
        // Only after the notification-style message is the hasMessage flag checked, and it is set.
        // The floating menu reads this flag to show its badge.
        assertTrue(game.getSharedPreferences("Preference", 0).getBoolean("hasMessage", false));
    }

    @Test
    public void attributionStoresTheMediaSourceAndCampaignOrOrganic() {
        AnalyticsApplication app = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        AppsFlyerAttributionListener listener = new AppsFlyerAttributionListener(app);
        SharedPreferences prefs = app.getSharedPreferences("Preference", Context.MODE_PRIVATE);
        Map<String, Object> conversion = new HashMap<>();
        conversion.put("af_status", "Non-organic");
        conversion.put("media_source", "facebook_ads");
        conversion.put("campaign", "launch");
        // A non-organic install stores media_source as "mediasource" and the campaign as
        // "campaign" in "Preference".
        listener.onConversionDataSuccess(conversion);
        assertEquals("facebook_ads", prefs.getString("mediasource", null));
        assertEquals("launch", prefs.getString("campaign", null));
        conversion.remove("campaign"); // a non-organic install may come without a campaign
        listener.onConversionDataSuccess(conversion);
        // When the campaign is missing, the placeholder "null_campaign" is stored, not an empty or
        // stale value.
        assertEquals("null_campaign", prefs.getString("campaign", null));

        conversion.clear();
        conversion.put("af_status", "Organic");
        listener.onConversionDataSuccess(conversion);
        // An organic install records "organic" as the media source.
        assertEquals("organic", prefs.getString("mediasource", null));
    }

    @Test
    public void analyticsEventsRunThroughTheLibraries() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.setFirebaseEvent("level_up", "3");
        game.sdk.setFBEvent("level_up", "3");
        game.sdk.setAFevent(game, "level_up", "3");
        game.sdk.trackFBLevel("3");
    }

    @Test
    public void sharingOpensFacebooksShareDialog() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.shareLinktoFB("https://news.example/1");
        Intent link = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), link.getComponent().getClassName());
        // The library passes the link to FacebookActivity inside the METHOD_ARGS bundle under
        // params/link.
        assertEquals("https://news.example/1", link.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getBundle("params").getString("link"));

        // A photo needs the Facebook app, which is not installed here: the library reports that.
        File png = new File(game.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        game.sdk.shareImagetoFB(png.getPath());
        Intent image = shadowOf(game).getNextStartedActivity();
        assertEquals(FacebookActivity.class.getName(), image.getComponent().getClassName());
        // Without the Facebook app the photo share cannot go ahead. The library still starts
        // FacebookActivity, but with an error description instead of a share.
        assertTrue(image.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS")
                .getString("error_description").startsWith("Unable to show the provided content"));

        // With the Facebook app: its platform provider answers the library's version query, and its share screen
        // resolves (on an emulator running a debug build the library takes any Facebook app as signed).
        ProviderInfo platform = new ProviderInfo();
        platform.authority = "com.facebook.katana.provider.PlatformProvider";
        platform.packageName = "com.facebook.katana";
        platform.name = FacebookApp.class.getName();
        // The provider must be both known to the package manager and created, so the library's
        // version query reaches FacebookApp.query.
        shadowOf(game.getPackageManager()).addOrUpdateProvider(platform);
        Robolectric.buildContentProvider(FacebookApp.class).create(platform);
        ResolveInfo screen = new ResolveInfo();
        screen.activityInfo = new ActivityInfo();
        screen.activityInfo.packageName = "com.facebook.katana";
        screen.activityInfo.name = "com.facebook.katana.ProxyAuth";
        shadowOf(game.getPackageManager()).addResolveInfoForIntent(new Intent("com.facebook.platform.PLATFORM_ACTIVITY")
                .setPackage("com.facebook.katana").addCategory(Intent.CATEGORY_DEFAULT), screen);
        ShadowBuild.setBrand("generic");
        // The flag is set on the context FacebookSdk was initialised with, since that is the one
        // the library checks.
        FacebookSdk.getApplicationContext().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE; // the library's first context

        // the photo goes to the app through the SDK's FacebookContentProvider
        game.sdk.shareImagetoFB(png.getPath());
        Intent share = shadowOf(game).getNextStartedActivity();
        assertEquals("com.facebook.katana", share.getPackage());
        // The shared photo is referenced as a content URI under FacebookContentProvider followed
        // by the app's facebook_app_id.
        assertTrue(share.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getStringArrayList("PHOTOS").get(0)
                .startsWith("content://com.facebook.app.FacebookContentProvider" + game.getString(R.string.facebook_app_id) + "/"));
    }

    /** The Facebook app's platform provider, as far as the library asks it: the protocol versions it speaks. */
    public static final class FacebookApp extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Every query gets the same two-row cursor, whatever its uri or arguments, since only the
         * versions are read.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor versions = new MatrixCursor(new String[] {"version"});
            versions.addRow(new Object[] {20140204});
            versions.addRow(new Object[] {20170417});
            return versions;
        }
        /**
         * The remaining provider operations are not used by the library's query, so they do
         * nothing and return null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void touchViewSettingSeekBarSetsTextAndAlphaWithAFloor() {
        TouchViewSetting setting = Robolectric.buildActivity(TouchViewSetting.class).setup().get();
        // The screen opens at 65, and the label shows progress as "n/100".
        assertEquals("65/100", setting.textView.getText().toString());
        setting.seekBar.setProgress(50);
        assertEquals("50/100", setting.textView.getText().toString());
        int half = setting.layout.getBackground().getAlpha();
        setting.seekBar.setProgress(10);
        int floor = setting.layout.getBackground().getAlpha();
        // Lower progress gives a more transparent background, down to a floor that 10 already
        // reaches.
        assertTrue(floor < half);
        setting.seekBar.setProgress(2);
        assertEquals("2/100", setting.textView.getText().toString());
        // Below the floor the label still follows the progress ("2/100"), but the alpha stays at
        // the value it had at 10.
        assertEquals(floor, setting.layout.getBackground().getAlpha());
    }

    @Test
    public void hamiWebviewLoadsTheRewardPageAndItsCancelButtonClosesIt() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SharedPreferences prefs = game.getSharedPreferences("Preference", 0);
        // LoginType 7 selects the Guid_7 entry, which ends up as the Guid parameter of the reward
        // URL.
        prefs.edit().putInt("LoginType", 7).putString("Guid_7", "g-7").apply();
        Intent intent = new Intent(game, HamiWebview.class).putExtra("GAME_ID", "NAB").putExtra("server_id", "1");
        HamiWebview hami = Robolectric.buildActivity(HamiWebview.class, intent).setup().get();
        // The URL combines GAME_ID in the path with Guid, ServerID from server_id, and ChaID
        // "player", the character name the started game carries.
        assertEquals("https://dev.sdk.example/ExternalReward/Hami/index/NAB?Guid=g-7&ServerID=1&ChaID=player",
                shadowOf(hami.webView).getLastLoadedUrl());

        shadowOf(hami.webView).getWebViewClient().onPageFinished(hami.webView, "https://dev.sdk.example/ExternalReward/Hami/next");
        // Finishing a load of another page inside the reward site does not close the screen; only
        // the cancel button does.
        assertFalse(hami.isFinishing());
        hami.cancelBtn.performClick();
        assertTrue(hami.isFinishing());
    }

    @Test
    public void unregisterReceiverStopsTheResultsToTheGame() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        Intent logout = new Intent(softstarCoreKit.sdkLogoutAction).putExtra("LogOut", "1").setPackage(game.getPackageName());
        game.sendBroadcast(logout);
        // The receiver forwards a logout broadcast to the game as "LogoutEventResult/" plus the
        // LogOut extra.
        assertEquals("LogoutEventResult/1", SdkRun.awaitMessage("LogoutEventResult/"));

        // The queue is emptied first so any message seen later can only come from the second
        // broadcast.
        UnityPlayer.messages.clear();
        game.sdk.unregisterReceiver();
        game.sendBroadcast(logout);
        SdkRun.await(() -> true);
        // Once the receiver is unregistered the same broadcast produces no message for the game.
        assertTrue(UnityPlayer.messages.isEmpty());
    }
}
