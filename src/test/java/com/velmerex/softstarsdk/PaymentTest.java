/*
 * Exercises the payment paths from the game activity: the signed web pay page and the results its
 * script hands back, the Google Play purchase screen IngamePayment, the CheckPurchase service for
 * unfinished purchases, the PaymentCurrency service, the Subscription screen and the order list.
 * No Play store exists in this environment, so each billing connection fails first, and the tests
 * then call the SDK's billing callbacks themselves with purchases built from JSON. Results are
 * checked on the UnitySendMessage channel, where each message is an event name, a slash and a JSON
 * object with auth and desc. The helpers at the end log in a guest, open pages and build billing
 * objects.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Base64;
import android.widget.Button;

import app.payment.BillingSetupListener;
import app.payment.ConfirmDialog;
import app.payment.PaymentResultBridge;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Web payment, Google Play purchases, the unfinished-purchase check, price currency, subscription, orders. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {

    // ---- web payment ----

    @Test
    public void webPaymentLoadsTheSignedPayPageAndReportsThePageResult() throws Exception {
        // NAB_A yields GameID NAB and ChannelID A on the pay URL.
        UnityPlayerActivity game = SdkRun.startGame("NAB_A");
        SharedPreferences prefs = guestLogin(game);
        game.sdk.sdk_buy_m("card7");
        softstarPayment pay = (softstarPayment) SdkRun.next(game);

        Uri url = Uri.parse(shadowOf(pay.webView).getLastLoadedUrl());
        String uid = prefs.getString("Uid_0", "?");
        // Only scheme, host and path are compared here; the query is checked field by field below.
        assertEquals("https://pay.example/mobile_main", url.getScheme() + "://" + url.getHost() + url.getPath());
        assertEquals(uid, url.getQueryParameter("Uid"));
        assertEquals("NAB", url.getQueryParameter("GameID"));
        assertEquals("A", url.getQueryParameter("ChannelID"));
        assertEquals("1", url.getQueryParameter("ServerID"));
        assertEquals("player", url.getQueryParameter("chaname"));
        // The token travels under the parameter name Toek, spelled as it stands.
        assertEquals(prefs.getString("Token_0", "?"), url.getQueryParameter("Toek"));
        assertEquals("card7", url.getQueryParameter("CardPayID"));
        // The sign is the lowercase hex MD5 of Uid, key, GameID, timecall and ChannelID joined in
        // that order; timecall is read back from the URL because the page sets it on each call.
        assertEquals(md5(uid + "YOUR_SIGN_KEY" + "NAB" + url.getQueryParameter("timecall") + "A"), url.getQueryParameter("sign"));

        String result = "{\"auth\":\"1\",\"desc\":\"儲值成功\"}";
        // The page's script passes the result Base64-encoded, and the decoded JSON reaches the
        // game unchanged.
        page(pay).showResult(base64(result));
        assertEquals("PaymentEventResult/" + result, SdkRun.awaitMessage("PaymentEventResult/"));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("儲值成功", shadowOf(dialog).getMessage().toString());
        // The dialog shows the desc text, and its negative button closes the pay page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(SdkRun.await(pay::isFinishing));
    }

    @Test
    public void webPaymentCancelButtonSendsTheCancelResult() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_A");
        guestLogin(game);
        game.sdk.sdk_buy();
        softstarPayment pay = (softstarPayment) SdkRun.next(game);
        // Cancel reports auth 0 with a fixed description and closes the page.
        pay.cancelButton.performClick();
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"Payment has been cancelled.\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        assertTrue(pay.isFinishing());
    }

    @Test
    public void payPageResultIsRoutedByPayTagAndAuth() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_M");
        guestLogin(game);

        // M (other stores) reports a paid result as A does
        softstarPayment pay = payPage(game, "M");
        page(pay).showResult(base64("{\"auth\":\"1\",\"desc\":\"ok M\"}"));
        assertEquals("PaymentEventResult/{\"auth\":\"1\",\"desc\":\"ok M\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        assertEquals("ok M", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // auth 0 is reported whatever the tag
        UnityPlayer.messages.clear();
        pay = payPage(game, "G");
        page(pay).showResult(base64("{\"auth\":\"0\",\"desc\":\"餘額不足\"}"));
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"餘額不足\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        assertEquals("餘額不足", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());

        // an answer that is not JSON closes the page without a result
        UnityPlayer.messages.clear();
        pay = payPage(game, "A");
        // An answer that is not JSON ends the page silently.
        page(pay).showResult(base64("<html>"));
        assertTrue(pay.isFinishing());
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void googlePlayPayTagBuysThePaidItemThroughGooglePlayThenClosesThePayPage() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        guestLogin(game);
        softstarPayment pay = payPage(game, "G");
        // With tag G, auth 1 and a desc object, the page starts IngamePayment for request code 100
        // with GoogleKey as the item, and reports nothing yet.
        page(pay).showResult(base64("{\"auth\":\"1\",\"desc\":{\"FacPayID\":\"F1\",\"OrderID\":\"O1\",\"Uid\":\"U1\",\"GoogleKey\":\"item9\"}}"));
        ShadowActivity.IntentForResult play = shadowOf(pay).getNextStartedActivityForResult();
        assertEquals(100, play.requestCode);
        assertEquals("item9", play.intent.getStringExtra("item_id"));

        // Builds the screen that the pay page started, from its own intent, as the system would.
        IngamePayment purchase = Robolectric.buildActivity(IngamePayment.class, play.intent).setup().get();
        SdkRun.awaitMessage("PaymentEventResult/"); // no store here: the connection fails first
        UnityPlayer.messages.clear();
        String orderId = "GPA." + UUID.randomUUID();
        // Play Billing's update for a bought purchase (state 0) is reported as auth 1 with the
        // orderId as desc.
        purchase.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase(orderId, "item9", 0)));
        assertEquals("PaymentEventResult/{\"auth\":\"1\",\"desc\":\"" + orderId + "\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        // When the purchase screen returns, even as cancelled, the pay page closes.
        shadowOf(pay).receiveResult(play.intent, Activity.RESULT_CANCELED, null);
        assertTrue(pay.isFinishing());
    }

    @Test
    public void aGameWithoutPayTagPaysOnTheGooglePlayChannel() {
        // A game id without an underscore gets the G channel, with payTag left null by payPage.
        UnityPlayerActivity game = SdkRun.startGame("NAB");
        softstarPayment pay = payPage(game, null);
        assertEquals("G", Uri.parse(shadowOf(pay.webView).getLastLoadedUrl()).getQueryParameter("ChannelID"));
    }

    @Test
    public void payPageTakesThePlayerOfTheCurrentLoginType() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_A");
        SharedPreferences prefs = game.getSharedPreferences("Preference", 0);
        // Each suffix gets its own Uid and Token, so the URL shows which pair was read.
        for (String suffix : new String[] {"", "_0", "_7", "_10", "_13"}) {
            prefs.edit().putString("Uid" + suffix, "uid" + suffix).putString("Token" + suffix, "token" + suffix).apply();
        }
        // Type 4 takes the unsuffixed pair, 7, 10 and 13 their own suffix, and 0, 3 and 6 all take
        // the _0 pair.
        String[][] typeSuffix = {{"4", ""}, {"7", "_7"}, {"10", "_10"}, {"13", "_13"}, {"0", "_0"}, {"3", "_0"}, {"6", "_0"}};
        for (String[] c : typeSuffix) {
            prefs.edit().putInt("LoginType", Integer.parseInt(c[0])).apply();
            game.sdk.sdk_buy();
            Uri url = Uri.parse(shadowOf(((softstarPayment) SdkRun.next(game)).webView).getLastLoadedUrl());
            assertEquals("type " + c[0], "uid" + c[1], url.getQueryParameter("Uid"));
            assertEquals("type " + c[0], "token" + c[1], url.getQueryParameter("Toek"));
        }
    }

    // ---- Google Play ----

    @Test
    public void googlePlayPurchaseWithoutStoreEndsInTheFailureResultAndErrorDialog() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        // No one is logged in here, yet the purchase screen still opens with the item id as payId.
        game.sdk.sdk_buy("item1");
        IngamePayment pay = (IngamePayment) SdkRun.next(game);
        assertEquals("item1", pay.payId);
        // The failure desc is compared in its JSON escape form.
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"\\u7db2\\u8def\\u6216\\u4ed8\\u6b3e\\u5e33\\u6236\\u7570\\u5e38\"}",
                SdkRun.awaitMessage("PaymentEventResult/"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Dialog texts in view order: title, message, button, each followed by a newline.
        assertEquals("儲值錯誤\n請檢查網路連線或付款帳戶是否登入。\n確定\n", SdkRun.texts(dialog.getWindow().getDecorView()));
        okButton(dialog).performClick();
        assertTrue(pay.isFinishing());
    }

    @Test
    public void boughtPurchaseIsVerifiedReportedAndListedInOrders() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        guestLogin(game);
        game.sdk.sdk_buy("item1");
        IngamePayment pay = (IngamePayment) SdkRun.next(game);
        // The failed-connection result is awaited and cleared before the purchase is handed over.
        SdkRun.awaitMessage("PaymentEventResult/");
        UnityPlayer.messages.clear();

        // Play Billing reports the bought purchase
        String orderId = "GPA." + UUID.randomUUID();
        // Play Billing's update is called directly with a bought purchase.
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.OK), Collections.singletonList(purchase(orderId, "item1", 0)));
        assertEquals("PaymentEventResult/{\"auth\":\"1\",\"desc\":\"" + orderId + "\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        assertTrue(pay.isFinishing());

        game.sdk.sdk_order();
        // The order list comes from the backend, so it is polled until an adapter is set.
        OrderRecords orders = (OrderRecords) SdkRun.next(game);
        assertTrue(SdkRun.await(() -> orders.orderList.getAdapter() != null));
        assertEquals(1, orders.orderList.getAdapter().getCount());
        String row = SdkRun.texts(orders.orderList.getAdapter().getView(0, null, orders.orderList));
        assertTrue(row, row.startsWith(orderId + "\n"));
        // A row lists the order id first, with the product and the server name among its texts.
        assertTrue(row, row.contains("item1\n一服\n"));
    }

    @Test
    public void checkPurchasedAsksTheBackendThenVerifiesAnUnfinishedPurchase() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        guestLogin(game);
        game.sdk.sdk_checkPurchased();
        // The game only asks for the service; startedService creates it and delivers the start
        // command.
        CheckPurchase check = (CheckPurchase) startedService(game, CheckPurchase.class);
        // the backend says the check applies; Play Billing has no store here
        assertEquals("CheckpurchasedEventResult/{\"auth\":\"0\",\"desc\":\"\\u7121\\u4f7f\\u7528Goole\\u5e33\\u865f\\u767b\\u5165,\\u7121\\u6cd5\\u81ea\\u52d5\\u88dc\\u5132\"}",
                SdkRun.awaitMessage("CheckpurchasedEventResult/"));
        // After sending the failure result, the service stops itself.
        assertTrue(shadowOf(check).isStoppedBySelf());
        UnityPlayer.messages.clear();

        // Play Billing's query hands an unfinished purchase over
        String orderId = "GPA." + UUID.randomUUID();
        // Calls the verify step directly with a bought purchase, as the billing query would.
        check.verifyPurchase(purchase(orderId, "item2", 0));
        assertEquals("CheckpurchasedEventResult/{\"auth\":\"1\",\"desc\":\"" + orderId + "\"}", SdkRun.awaitMessage("CheckpurchasedEventResult/"));
    }

    @Test
    public void checkPurchasedStopsWithoutBillingWhenTheBackendRefusesThePlayer() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_checkPurchased();
        CheckPurchase check = (CheckPurchase) startedService(game, CheckPurchase.class);
        assertTrue(SdkRun.await(() -> shadowOf(check).isStoppedBySelf()));
        // The service stops without ever creating a billing client, and nothing reaches the game.
        assertNull(check.billingClient);
        assertTrue(UnityPlayer.messages.isEmpty());
    }

    @Test
    public void purchaseNotPurchasedOrRefusedIsNeverReportedPaid() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        guestLogin(game);
        game.sdk.sdk_buy("item1");
        IngamePayment pay = (IngamePayment) SdkRun.next(game);
        SdkRun.awaitMessage("PaymentEventResult/");
        game.sdk.sdk_checkPurchased();
        CheckPurchase check = (CheckPurchase) startedService(game, CheckPurchase.class);
        // Both failure results from the missing store are awaited before messages are cleared.
        SdkRun.awaitMessage("CheckpurchasedEventResult/");
        UnityPlayer.messages.clear();

        // pending purchases are neither posted nor reported paid
        pay.verifyPurchases(Collections.singletonList(purchase("GPA.p1", "item1", 4)));
        // State 4 is pending: IngamePayment reports auth 0 and shows the same text in a dialog.
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"購買未完成,請完成交易\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        assertTrue(SdkRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("購買未完成,請完成交易"));
        check.verifyPurchase(purchase("GPA.p2", "item1", 4));
        // Waits 500 ms for any message from CheckPurchase; the single message counted is
        // IngamePayment's.
        SdkRun.await(() -> false, 500);
        assertEquals(1, UnityPlayer.messages.size());

        game.sdk.sdk_order();
        SdkRun.next(game);
        // With no purchase posted, the order list reports that there are no records in a dialog.
        assertTrue(SdkRun.await(() -> ShadowDialog.getLatestDialog() != null
                && SdkRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("查無儲值紀錄")));

        // a purchase the backend refuses (already verified) fails; a cancel and a billing error give their results
        Purchase bought = purchase("GPA." + UUID.randomUUID(), "item1", 0);
        // CheckPurchase verifies it first, so the backend already has it when IngamePayment sends
        // it again.
        check.verifyPurchase(bought);
        SdkRun.awaitMessage("CheckpurchasedEventResult/{\"auth\":\"1\"");
        UnityPlayer.messages.clear();
        pay.verifyPurchases(Collections.singletonList(bought));
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"此筆購買已驗證過\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        UnityPlayer.messages.clear();
        // A cancel comes with a null purchase list.
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.USER_CANCELED), null);
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}", SdkRun.awaitMessage("PaymentEventResult/"));
        UnityPlayer.messages.clear();
        // Other codes are reported with the code in brackets; ITEM_ALREADY_OWNED is 7.
        pay.onPurchasesUpdated(result(BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertEquals("PaymentEventResult/{\"auth\":\"0\",\"desc\":\"Google儲值出現錯誤，請洽客服(7)\"}", SdkRun.awaitMessage("PaymentEventResult/"));
    }

    // ---- price currency, subscription ----

    @Test
    public void paymentCurrencyWithoutStoreEndsInItsFailureResult() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_getPaymentCurrency("item1");
        // Without a login or a store, the currency service sends its error event and stops.
        Service currency = startedService(game, PaymentCurrency.class);
        assertEquals("PaymentCurrencyEventError/{\"auth\":\"0\",\"desc\":\"無使用Goole帳號登入,無法取得幣別\"}",
                SdkRun.awaitMessage("PaymentCurrencyEventError/"));
        assertTrue(shadowOf(currency).isStoppedBySelf());
    }

    @Test
    public void subscriptionWithoutStoreEndsInItsErrorDialog() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        Intent intent = new Intent(game, Subscription.class).putExtra("GAME_ID", "NAB").putExtra("PayTag", "G")
                .putExtra("server_id", "1").putExtra("chaname", "player").putExtra("item_id", "sub1");
        Subscription subscription = Robolectric.buildActivity(Subscription.class, intent).setup().get();
        // The dialog is set once the billing connection has failed.
        assertTrue(SdkRun.await(() -> subscription.dialog != null));
        assertFalse(subscription.progressDialog.isShowing());
        // BILLING_UNAVAILABLE (3), after the library's own message
        assertEquals("遊戲儲值\nBilling service unavailable on device.3\n確定\n", SdkRun.texts(subscription.dialog.getWindow().getDecorView()));

        // connected, the subscription is asked for; with no store the query fails into the same dialog, nothing is granted
        ConfirmDialog unavailable = subscription.dialog;
        // Calls the setup listener with OK, as a connected client would, to reach the subscription
        // query.
        new BillingSetupListener(subscription).onBillingSetupFinished(result(BillingClient.BillingResponseCode.OK));
        // A new dialog replaces the first, so the two are compared by identity.
        assertTrue(SdkRun.await(() -> subscription.dialog != unavailable));
        // -1 is SERVICE_DISCONNECTED, shown after the library's message.
        assertEquals("遊戲儲值\nService connection is disconnected.-1\n確定\n", SdkRun.texts(subscription.dialog.getWindow().getDecorView()));
        assertTrue(UnityPlayer.messages.isEmpty());
        subscription.dialog.okButton.performClick();
        assertTrue(subscription.isFinishing());
    }

    // ---- helpers ----

    /** A new guest account (policies, "play now", the first-login screen); the player's prefs. */
    static SharedPreferences guestLogin(UnityPlayerActivity game) {
        // Runs the whole guest login: policies, play now and the first-login screen.
        SdkRun.guestLogin(game);
        // Clears the dialogs from the login steps, so later getLatestDialog calls see only this
        // test's dialogs.
        ShadowDialog.reset();
        return game.getSharedPreferences("Preference", 0);
    }

    /** The pay page that a game with this PayTag opens with sdk_buy(). */
    static softstarPayment payPage(UnityPlayerActivity game, String payTag) {
        // A static field, so the tag stays set for later calls in the same test until changed.
        softstarCoreKit.payTag = payTag;
        game.sdk.sdk_buy();
        return (softstarPayment) SdkRun.next(game);
    }

    /** The object that the pay page's script calls as objResult. */
    static PaymentResultBridge page(softstarPayment pay) {
        // The bridge the pay page registered on its WebView under the JavaScript name objResult.
        return (PaymentResultBridge) shadowOf(pay.webView).getJavascriptInterface("objResult");
    }

    /** The service that the game started, created and started as the system would. */
    static Service startedService(UnityPlayerActivity game, Class<? extends Service> type) {
        Intent intent;
        do {
            // Skips other started services; if the wanted one was never started, the queue returns
            // null and getComponent throws.
            intent = shadowOf(game).getNextStartedService();
        } while (intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName()));
        // create() then startCommand with flags 0 and start id 1, as the system would deliver the
        // start.
        return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
    }

    /** A purchase as Play Billing hands it over (purchaseState 0 purchased, 4 pending). */
    static Purchase purchase(String orderId, String productId, int state) throws Exception {
        // The orderId also forms the purchaseToken, so different orders never share a token.
        return new Purchase("{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.velmerex.softstarsdk\",\"productId\":\"" + productId
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"token-" + orderId
                + "\",\"quantity\":1,\"acknowledged\":false}", "signature");
    }

    static BillingResult result(int code) {
        // A billing result that carries only a response code.
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    static Button okButton(Dialog dialog) {
        // The SDK's dialog OK button, found by its resource name okbtn in the dialog's package.
        return dialog.findViewById(dialog.getContext().getResources().getIdentifier("okbtn", "id", dialog.getContext().getPackageName()));
    }

    static String base64(String text) {
        // UTF-8 bytes in standard Base64; DEFAULT inserts a line break every 76 output characters
        // and ends with one.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
    }

    static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        // The bytes use the platform default charset; each digest byte becomes two lowercase hex
        // digits, and %02x prints a negative byte unsigned, so 10 gives "0a" and -1 gives "ff".
        for (byte b : MessageDigest.getInstance("md5").digest(text.getBytes())) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
