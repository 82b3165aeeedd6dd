/*
 * Drives the SDK's reward, news, fan page, version check, server list and game log calls from the
 * game activity and checks what each shows or sends back. Pages that fetch their data are polled
 * with SdkRun.await until the result appears, and outside links are read off the VIEW intents the
 * activity started. Two tests change JVM-wide state, a system property and SdkRun's offline
 * switch, which the @After method puts back before the next test.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.koushikdutta.ion.Ion;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rewards, news and fan pages, version check, server list and game log, run from the game's side. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    @After
    public void resetStandInVersion() {
        // System properties live as long as the JVM, so a version left set would change the
        // version checks of later tests.
        System.clearProperty("standin.gameVersion");
        SdkRun.offline(false);
    }

    /** The next page the activity opened with a VIEW intent, or null. */
    static Intent nextView(Activity from) {
        // A one-element array lets the lambda keep the intent it finds.
        Intent[] found = new Intent[1];
        SdkRun.await(() -> {
            // Intents that are not VIEW are taken off the queue and dropped; if no VIEW intent
            // comes within 10 seconds, found[0] ends as null.
            while ((found[0] = shadowOf(from).getNextStartedActivity()) != null) {
                if (Intent.ACTION_VIEW.equals(found[0].getAction())) {
                    return true;
                }
            }
            return false;
        }, 10000);
        return found[0];
    }

    @Test
    public void rewardGivesTheSerialOfTheSelectedEventAndCopiesIt() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        game.sdk.sdk_reward();
        RewardPage reward = (RewardPage) SdkRun.next(game);
        // A logged-in player gets two events listed, and the first is selected by default.
        assertTrue(SdkRun.await(() -> reward.spinner.getCount() == 2));
        assertEquals("新手禮包", reward.spinner.getSelectedItem());
        assertTrue(SdkRun.await(() -> reward.contentView.getText().toString().startsWith("新帳號專屬獎勵")));

        reward.spinner.setSelection(1);
        // Changing the selection loads that event's own content.
        assertTrue(SdkRun.await(() -> reward.contentView.getText().toString().startsWith("感謝支持")));

        reward.getCodeButton.performClick();
        assertTrue(SdkRun.await(() -> reward.serialNumberView.getText().length() > 0));
        String serial = reward.serialNumberView.getText().toString();
        // Three groups of four upper-case letters or digits, joined by dashes.
        assertTrue(serial, serial.matches("[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}"));
        assertTrue(ServiceTest.dialogText().contains("領取成功"));

        reward.copyButton.performClick();
        ClipboardManager clipboard = (ClipboardManager) reward.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(serial, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void rewardGetCodeWithoutAnEventSendsNothing() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_reward(); // no one logged in: the server lists no events
        RewardPage reward = (RewardPage) SdkRun.next(game);
        // An error dialog opens first and is dismissed before Get code is tried.
        assertTrue(SdkRun.await(() -> reward.dialog != null && reward.dialog.isShowing()));
        reward.dialog.okButton.performClick();
        reward.getCodeButton.performClick();
        // With no event selected, Get code neither shows progress nor fills in a serial.
        assertFalse(reward.progressDialog.isShowing());
        assertEquals("", reward.serialNumberView.getText().toString());
    }

    @Test
    public void newsPageAndItsFanPageVariantLoadTheUrlsTheServerGives() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_newspage();
        NewsPage news = (NewsPage) SdkRun.next(game);
        assertTrue(SdkRun.await(() -> "https://sdk-api.example/news/NAB".equals(shadowOf(news.webView).getLastLoadedUrl())));

        // what the floating menu's fan-page button sends
        Intent intent = new Intent(game, NewsPage.class).putExtra("GAME_ID", "NAB").putExtra("fansflag", "fansflag");
        // The fansflag extra switches the same NewsPage to the fan page URL.
        NewsPage fans = Robolectric.buildActivity(NewsPage.class, intent).setup().get();
        assertTrue(SdkRun.await(() -> "https://sdk-api.example/fans/NAB".equals(shadowOf(fans.webView).getLastLoadedUrl())));
    }

    @Test
    public void newsAndFanPagesSayWhenTheyCannotLoad() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.offline(true);
        game.sdk.sdk_newspage();
        NewsPage news = (NewsPage) SdkRun.next(game);
        // Counting toasts tells the news failure apart from the fan page failure that follows.
        assertTrue(SdkRun.await(() -> ShadowToast.shownToastCount() == 1));
        assertEquals("讀取最新消息頁面失敗", ShadowToast.getTextOfLatestToast());

        Intent intent = new Intent(game, NewsPage.class).putExtra("GAME_ID", "NAB").putExtra("fansflag", "fansflag");
        Robolectric.buildActivity(NewsPage.class, intent).setup();
        assertTrue(SdkRun.await(() -> ShadowToast.shownToastCount() == 2));
        assertEquals("讀取粉絲團頁面失敗", ShadowToast.getTextOfLatestToast());
        // When the fetch fails, the news page's WebView loads no URL at all.
        assertNull(shadowOf(news.webView).getLastLoadedUrl());
    }

    @Test
    public void fanPageOpensInTheBrowserOrInTheFacebookApp() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_fanpage();
        // Without the Facebook app the fan page opens as a plain web link.
        assertEquals("https://mmm.gamesvc.example/fans/NAB", nextView(game).getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        // Once the Facebook app's package is installed, the same link is wrapped in the app's
        // facewebmodal form.
        shadowOf(game.getPackageManager()).installPackage(facebook);
        game.sdk.sdk_fanpage();
        assertEquals("fb://facewebmodal/f?href=https://mmm.gamesvc.example/fans/NAB", nextView(game).getDataString());
    }

    @Test
    public void versionCheckPassesTheServersVersionAndOffersTheUpdateForANewerOne() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        int installed = game.getPackageManager().getPackageInfo(game.getPackageName(), 0).versionCode;
        // The server reports the installed versionCode, so the check passes.
        System.setProperty("standin.gameVersion", String.valueOf(installed));
        game.sdk.sdk_versioncheck();
        assertEquals("SDKVersionCheckEventResult/Version Check OK", SdkRun.awaitMessage("SDKVersionCheckEventResult/"));

        // One above the installed version brings up the update dialog.
        System.setProperty("standin.gameVersion", String.valueOf(installed + 1));
        game.sdk.sdk_versioncheck();
        assertTrue(SdkRun.await(() -> ServiceTest.dialogText().contains("目前版本需要更新")));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // Runs the work the button posted, so the store intent is sent and the game finishes.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=" + game.getPackageName(), nextView(game).getDataString());
        assertTrue(game.isFinishing());
    }

    @Test
    public void serverListReachesTheGameAndMarksTheServerTheGameLogged() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        game.sdk.getServerList();
        String list = SdkRun.awaitMessage("SDKServiceListEventResult/");
        assertNotNull(list);
        assertTrue(list, list.contains("\"ServerID\":\"1\"") && list.contains("\"ServerID\":\"2\""));
        // Before any game log, no server is marked as the last one logged into.
        assertTrue(list, !list.contains("\"LastLogin\":\"1\""));

        game.sdk.doGameLog();
        Context app = game.getApplicationContext();
        // doGameLog sends its request through Ion; the list is only asked for again once Ion has
        // no pending requests.
        assertTrue(SdkRun.await(() -> Ion.getDefault(app).getPendingRequestCount(app) == 0));
        UnityPlayer.messages.clear();
        game.sdk.getServerList();
        // Server 1 now carries LastLogin 1; its name stays in JSON escape form.
        assertTrue(SdkRun.awaitMessage("SDKServiceListEventResult/").contains("{\"ServerID\":\"1\",\"ServerName\":\"\\u4e00\\u670d\",\"LastLogin\":\"1\"}"));
    }
}
