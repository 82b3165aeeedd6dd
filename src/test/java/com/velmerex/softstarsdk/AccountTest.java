/*
 * Robolectric tests that drive the SDK's account screens end to end, from a guest login through
 * the account, bind and delete screens. Each test gets a logged-in game from guestLogin() through
 * the open* helpers. It then clicks the screen's buttons or feeds the callbacks and WebView
 * redirects that Google, Facebook and Steam would send. Results are read back from three places:
 * the "Preference" shared preferences, the dialogs the screens show, and the messages SdkRun
 * collects for the game. Some tests replace Token_0 or switch SdkRun offline to make the server
 * refuse a request or leave it unreachable.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import app.payment.ConfirmDialog;
import app.payment.FacebookBindCallback;
import app.payment.LogoutConfirmDialog;
import app.payment.SteamBindCallback;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.Status;
import com.unity3d.player.UnityPlayerActivity;

import java.net.ConnectException;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set by guestLogin() and reused by openAccount(), so every screen a test opens belongs to the
     * same guest session.
     */
    private UnityPlayerActivity game;
    /**
     * The game's "Preference" store, where login state (SDK_LOGIN, Token_0, Uid_0) and bind
     * results (PartnerName, SGAccID) are checked.
     */
    private SharedPreferences prefs;

    /**
     * Runs after every test so a test that switched SdkRun offline does not leave the next test
     * without a network.
     */
    @After
    public void backOnline() {
        SdkRun.offline(false);
    }

    @Test
    public void accountScreenShowsTheUidOpensBindAndLogsOut() {
        AccountManager account = openAccount();
        // The label is the literal prefix followed by the Uid_0 saved at login; the "?" default
        // would only appear if the login stored no uid.
        assertEquals("UID：" + prefs.getString("Uid_0", "?"), account.uidText.getText().toString());
        account.bindButton.performClick();
        assertTrue(SdkRun.next(account) instanceof AccountBind);

        account = openAccount();
        account.logoutButton.performClick();
        // The logout button opens a confirmation dialog rather than logging out, so the test takes
        // it as the latest dialog.
        LogoutConfirmDialog dialog = (LogoutConfirmDialog) ShadowDialog.getLatestDialog();
        dialog.cancelButton.performClick();
        assertFalse(dialog.isShowing());
        // Cancelling must leave everything as it was: the dialog closes, the account screen stays
        // open and SDK_LOGIN is still true.
        assertFalse(account.isFinishing());
        assertTrue(prefs.getBoolean("SDK_LOGIN", false));

        account.logoutButton.performClick();
        ((LogoutConfirmDialog) ShadowDialog.getLatestDialog()).okButton.performClick();
        // Only confirming actually logs out. The game receives the success message, SDK_LOGIN is
        // cleared and the account screen finishes.
        assertEquals("LogoutEventResult/Success", SdkRun.awaitMessage("LogoutEventResult/"));
        assertFalse(prefs.getBoolean("SDK_LOGIN", true));
        assertTrue(account.isFinishing());
    }

    @Test
    public void deleteAccountCountsDownDeletesAndLogsOut() {
        DeleteAccount delete = openDelete();
        Button deleteButton = delete.findViewById(id(delete, "delete_ok"));
        // The delete button starts disabled and is enabled by a countdown. It is still off after 9
        // simulated seconds and on after the 10th.
        assertFalse(deleteButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertFalse(deleteButton.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(deleteButton.isEnabled());

        deleteButton.performClick();
        // The delete request completes asynchronously. On success the confirmation layout replaces
        // the delete layout, and only the confirm button then logs out.
        assertTrue(SdkRun.await(() -> delete.deleteOkLayout.getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, delete.deleteLayout.getVisibility());
        delete.confirmButton.performClick();
        assertEquals("LogoutEventResult/Success", SdkRun.awaitMessage("LogoutEventResult/"));
        assertFalse(prefs.getBoolean("SDK_LOGIN", true));
        // A deleted account also loses its stored session token, not just the SDK_LOGIN flag.
        assertFalse(prefs.contains("Token_0"));
        assertTrue(delete.isFinishing());
    }

    @Test
    public void deleteRefusedOrUnreachableShowsAMessageAndOkOnlyDismissesIt() {
        DeleteAccount delete = openDelete();
        prefs.edit().putString("Token_0", "expired").apply(); // the session was replaced elsewhere
        // Ten simulated seconds let the countdown enable the delete button before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        delete.findViewById(id(delete, "delete_ok")).performClick();
        assertTrue(SdkRun.await(() -> delete.dialog != null && delete.dialog.isShowing()));
        // With a token the server no longer accepts, the request comes back refused and its
        // message is shown in the screen's dialog.
        assertEquals("帳號驗證失敗，請重新登入", delete.dialog.message);

        delete.dialog.okButton.performClick();
        assertFalse(delete.dialog.isShowing());
        // OK on the error dialog only dismisses it. The screen stays open on the delete layout and
        // the player stays logged in.
        assertFalse(delete.isFinishing());
        assertEquals(View.VISIBLE, delete.deleteLayout.getVisibility());
        assertTrue(prefs.getBoolean("SDK_LOGIN", false));

        // Offline, the request fails before reaching the server, and the screen shows its own
        // generic delete-error text instead of a server message.
        SdkRun.offline(true);
        delete.findViewById(id(delete, "delete_ok")).performClick();
        assertTrue(SdkRun.await(() -> delete.dialog.isShowing()));
        assertEquals("錯誤:刪除帳號出現錯誤", delete.dialog.message);
        assertEquals(View.VISIBLE, delete.deleteLayout.getVisibility());
    }

    @Test
    public void phoneBindUsesTheCodeTheServerSent() {
        AccountBind bind = openBind();
        bind.phoneBindButton.performClick();
        PhoneLogin phone = (PhoneLogin) SdkRun.next(bind);
        assertTrue(phone.isBind);
        // A fresh nine-digit number on each run, 900000000 plus up to 99999999 (for example
        // 912345678), so no earlier run has already bound it.
        phone.phoneField.setText(String.valueOf(900000000L + System.nanoTime() % 100000000L));
        phone.verifyButton.performClick();
        assertTrue(SdkRun.await(() -> phone.dialog != null && phone.dialog.isShowing()));
        // The server's answer to the verify request carries the six-digit code, and the test reads
        // it out of the dialog message to type it back.
        Matcher code = Pattern.compile("驗證碼：(\\d{6})").matcher(phone.dialog.message);
        assertTrue(phone.dialog.message, code.find());
        phone.dialog.okButton.performClick();

        phone.verificationField.setText(code.group(1));
        phone.submitButton.performClick();
        // Submitting the code binds the phone. PartnerName becomes "MobilePhone" and SGAccID holds
        // the number that was typed.
        assertTrue(SdkRun.await(() -> "MobilePhone".equals(prefs.getString("PartnerName", ""))));
        assertEquals("手機門號綁定成功", phone.dialog.message);
        assertEquals(phone.phoneField.getText().toString(), prefs.getString("SGAccID", ""));
        phone.dialog.okButton.performClick();
        assertTrue(phone.isFinishing());
    }

    @Test
    public void steamRedirectBindsTheSteamId() {
        AccountBind cancelled = openBind();
        cancelled.steamBindButton.performClick();
        // a player who cancels on the Steam page is sent back with no identity: the bind screen closes
        shadowOf(cancelled.webView).getWebViewClient().onPageStarted(cancelled.webView, "https://game.example/signin/?openid.mode=cancel", null);
        assertTrue(SdkRun.await(cancelled::isFinishing));
        AccountBind bind = openBind();
        // A Steam-style 64-bit id with a time-based tail below 10^10, so each run binds an id not
        // seen before.
        String steamId = String.valueOf(76561190000000000L + System.nanoTime() % 10000000000L);
        steamRedirect(bind, steamId);
        assertTrue(SdkRun.await(() -> "Steam".equals(prefs.getString("PartnerName", ""))));
        assertEquals(steamId, prefs.getString("SGAccID", ""));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        // The success text comes from the steam_bind_ok string resource, looked up by name.
        assertEquals(bind.getString(bind.getResources().getIdentifier("steam_bind_ok", "string", bind.getPackageName())), dialog.message);
        dialog.okButton.performClick();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void bindRefusedByTheServerShowsItsMessage() {
        AccountBind bind = openBind();
        prefs.edit().putString("Token_0", "expired").apply(); // the session was replaced elsewhere
        steamRedirect(bind, "76561190000000001");
        assertTrue(SdkRun.await(() -> bind.dialog != null && bind.dialog.isShowing()));
        assertEquals("帳號驗證失敗，請重新登入", bind.dialog.message);
        bind.dialog.okButton.performClick();
        assertFalse(bind.dialog.isShowing());
        // The refused bind stores no partner: PartnerName still falls back to the "0" default.
        assertEquals("0", prefs.getString("PartnerName", "0"));
        // Calling the callback directly with a ConnectException mimics a network failure. The same
        // dialog then shows the generic bind-error text.
        new SteamBindCallback(bind).onCompleted(new ConnectException(), null); // the bind request fails on the network
        assertEquals("錯誤:帳號綁定出現錯誤", bind.dialog.message);
    }

    @Test
    public void googleBindContinuesFromTheSignInResult() {
        AccountBind bind = openBind();
        bind.googleBindButton.performClick();
        ShadowActivity.IntentForResult signIn = shadowOf(bind).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // The sign-in result is matched to the bind screen by its requestCode, so the screen must
        // start the sign-in with that code.
        assertEquals(bind.requestCode, signIn.requestCode);

        // no Google account service here: the sign-in ends without an account
        shadowOf(bind).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A cancelled sign-in is answered with a dialog titled for Google login, and nothing is
        // bound.
        assertEquals("Google登入", bind.dialog.title);
        bind.dialog.okButton.performClick();

        // what the sign-in hands back for a signed-in account (the library's own factory; its name is obfuscated)
        String googleId = String.valueOf(100000000000L + System.nanoTime() % 100000000000L);
        // A fresh numeric Google id per run serves as the account id. The bind stores it as
        // SGAccID.
        GoogleSignInAccount account = GoogleSignInAccount.zaa(googleId, null, "player@gmail.example", null, null, null,
                null, Long.MAX_VALUE / 2000, googleId, new HashSet<>());
        shadowOf(bind).receiveResult(signIn.intent, Activity.RESULT_OK, new Intent()
                .putExtra("googleSignInAccount", account).putExtra("googleSignInStatus", Status.RESULT_SUCCESS));
        // A successful result carries the account and a success status under the extras the
        // sign-in library reads. The bind then sets PartnerName to "Google".
        assertTrue(SdkRun.await(() -> "Google".equals(prefs.getString("PartnerName", ""))));
        assertEquals(googleId, prefs.getString("SGAccID", ""));
        ConfirmDialog dialog = (ConfirmDialog) ShadowDialog.getLatestDialog();
        assertEquals("Google 綁定成功", dialog.message);
        dialog.okButton.performClick();
        assertTrue(bind.isFinishing());
    }

    @Test
    public void facebookBindRunsUpToTheProfileRequest() {
        AccountBind bind = openBind();
        bind.facebookBindButton.performClick();
        Intent login = shadowOf(bind).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), login.getComponent().getClassName());

        // the login's answer; the profile request that follows cannot reach Facebook here
        AccessToken token = new AccessToken("token", "1234567890123456", "fb-user", Collections.singleton("email"),
                null, null, null, null, null, null);
        // The callback is invoked directly with a login result, skipping the Facebook screen. The
        // bind then goes on to request the profile.
        new FacebookBindCallback(bind).onSuccess(new LoginResult(token, Collections.singleton("email"), Collections.emptySet()));
        assertTrue(SdkRun.await(() -> bind.dialog != null && bind.dialog.isShowing()));
        assertEquals("Facebook綁定", bind.dialog.title);
        // The failed profile request surfaces as an error dialog whose message starts with the
        // "錯誤:CC:" prefix, and no FBID is saved.
        assertTrue(bind.dialog.message, bind.dialog.message.startsWith("錯誤:CC:"));
        assertFalse(prefs.contains("FBID"));
    }

    /** A new player: the game starts, logs in as a guest through sdk_login, and is told so. */
    private void guestLogin() {
        // The "NAB_G" game id picks the game configuration the tests run under.
        game = SdkRun.startGame("NAB_G");
        prefs = game.getSharedPreferences("Preference", 0);
        // SdkRun.guestLogin performs the guest login and must return a non-null result, after
        // which SDK_LOGIN is set.
        assertNotNull(SdkRun.guestLogin(game));
        assertTrue(prefs.getBoolean("SDK_LOGIN", false));
    }

    private AccountManager openAccount() {
        // The login runs only once per test, so reopening the account screen keeps the same
        // session and preferences.
        if (game == null) {
            guestLogin();
        }
        // The account screen is opened through the game's SDK object, as the game would open it.
        // SdkRun.next returns the activity that call started.
        game.sdk.sdk_account();
        return (AccountManager) SdkRun.next(game);
    }

    private AccountBind openBind() {
        AccountManager account = openAccount();
        account.bindButton.performClick();
        // The bind screen is reached the way a player reaches it, through the account screen's
        // bind button.
        return (AccountBind) SdkRun.next(account);
    }

    private DeleteAccount openDelete() {
        AccountManager account = openAccount();
        account.deleteButton.performClick();
        // The delete screen is likewise reached through the account screen's delete button.
        return (DeleteAccount) SdkRun.next(account);
    }

    /** The Steam button opens the OpenID page; Steam then sends the player back to the realm with their id. */
    private static void steamRedirect(AccountBind bind, String steamId) {
        bind.steamBindButton.performClick();
        WebView web = bind.webView;
        // The Steam button must load a page on steamcommunity.com. Its URL is parsed so the host
        // can be checked and the URL passed to SdkRun.steamSignIn.
        Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl());
        assertEquals("steamcommunity.com", page.getAuthority());
        // SdkRun.steamSignIn builds the return URL Steam would send for steamId, and the client
        // reacts to it on page start.
        shadowOf(web).getWebViewClient().onPageStarted(web, SdkRun.steamSignIn(page.toString(), steamId), null);
    }

    private static int id(Activity activity, String name) {
        // Resource ids are looked up by name at run time. getIdentifier returns 0 when the name
        // does not exist, and findViewById then finds nothing.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
