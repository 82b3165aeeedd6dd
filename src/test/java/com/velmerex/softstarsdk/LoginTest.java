/*
 * Walks each login path end to end on the SDK's own screens: first-run policy consent and guest
 * "play now", a returning guest, recovery-code login, phone verification, the Steam OpenID
 * redirect, automatic re-login and its refusal, and the Facebook and Google sign-in errors. A path
 * passes when UnitySendMessage carries LoginEventSuccess with the Guid and Token stored under that
 * login type's suffix, and sdk_getLoginType reports the type. SdkRun.next hands over the activity
 * that the previous screen started, so each screen is reached by clicking through the one before
 * it. The static helpers at the end are also used by the other test classes.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.payment.FacebookSignInCallback;
import app.payment.PhoneLoginCallback;

import com.facebook.FacebookActivity;
import com.facebook.FacebookException;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.net.ConnectException;
import java.time.Duration;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    @Test
    public void firstRunAgreesToPoliciesThenGuestLoginReachesTheGame() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_login();
        sdk_login policies = (sdk_login) SdkRun.next(game);
        // The agree button stays disabled until the checkbox is ticked, yet performClick still
        // reaches its listener, which refuses with a toast and leaves firstRun true.
        assertFalse(policies.btnAgree.isEnabled());
        policies.btnAgree.performClick();
        assertEquals("請同意以上條款後進行登入", ShadowToast.getTextOfLatestToast());
        assertTrue(game.getSharedPreferences("Preference", 0).getBoolean("firstRun", true));

        policies.agreeCheckBox.setChecked(true);
        assertTrue(policies.btnAgree.isEnabled());
        policies.btnAgree.performClick();
        sdk_login login = (sdk_login) SdkRun.next(policies);

        login.btnSdkLogin.performClick();
        // A new guest account goes through InstantLogin, which shows the Uid and recovery ID just
        // stored under the _0 suffix.
        InstantLogin instant = (InstantLogin) SdkRun.next(login);
        SharedPreferences prefs = game.getSharedPreferences("Preference", 0);
        assertEquals(prefs.getString("Uid_0", "?"), instant.uidView.getText().toString());
        assertEquals(prefs.getString("RecoveryID_0", "?"), instant.recoveryView.getText().toString());
        // Polled, as the screenshot toast need not be showing yet when the screen opens.
        assertTrue(SdkRun.await(() -> "帳號、密碼截圖已存至您的相簿".equals(ShadowToast.getTextOfLatestToast())));

        instant.loginButton.performClick();
        assertEquals("LoginEventSuccess/" + prefs.getString("Guid_0", "?") + "/" + prefs.getString("Token_0", "?"),
                SdkRun.awaitMessage("LoginEventSuccess/"));
        // A newly created guest is reported as type 0.
        assertEquals(0, game.sdk.sdk_getLoginType());
    }

    @Test
    public void returningGuestPlaysNowWithTheStoredAccount() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        String first = SdkRun.guestLogin(game);
        // With SDK_LOGIN false, opening the login does not log in by itself, so the click below is
        // what logs in.
        prefs(game).edit().putBoolean("SDK_LOGIN", false).apply(); // signed out, as a log-out leaves it

        sdk_login login = openLogin(game);
        login.btnSdkLogin.performClick();
        assertEquals(first, SdkRun.awaitMessage("LoginEventSuccess/"));
        Intent started;
        // Drains every activity start; an intent naming any component fails the test.
        while ((started = shadowOf(login).getNextStartedActivity()) != null) {
            assertNull(started.getComponent()); // no InstantLogin for a returning player
        }
        // A returning guest who presses play now is reported as type 3 rather than 0, though both
        // use the _0 keys.
        assertEquals(3, game.sdk.sdk_getLoginType());
    }

    @Test
    public void recoveryLoginRefusesAWrongPasswordAndAcceptsTheRecoveryCode() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        String first = SdkRun.guestLogin(game);
        SharedPreferences prefs = prefs(game);
        prefs.edit().putBoolean("SDK_LOGIN", false).apply();

        sdk_login login = openLogin(game);
        login.btnRecover.performClick();
        // The recovery screen's login button has no field on sdk_login, so it is looked up by its
        // resource name.
        Button loginButton = login.findViewById(login.getResources().getIdentifier("findaccountlogin", "id", login.getPackageName()));
        login.accountInput.setText(prefs.getString("Uid_0", ""));
        login.passwordInput.setText("WRONG2");
        loginButton.performClick();
        assertEquals("LoginEventError/帳號或密碼錯誤，請重新確認", SdkRun.awaitMessage("LoginEventError/"));
        // Dialog texts are read in view order, each followed by a newline: title, message, then
        // button.
        assertEquals("平台登入\n帳號或密碼錯誤，請重新確認\n確定\n", dialogTexts());

        login.passwordInput.setText(prefs.getString("RecoveryID_0", ""));
        loginButton.performClick();
        assertEquals(first, SdkRun.awaitMessage("LoginEventSuccess/"));
        // Logging in with the recovery code as the password is reported as type 6, on the same _0
        // account.
        assertEquals(6, game.sdk.sdk_getLoginType());
    }

    @Test
    public void phoneLoginSendsACodeCountsDownAndLogsInWithIt() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login login = openLogin(game);
        login.btnPhoneLogin.performClick();
        PhoneLogin phone = (PhoneLogin) SdkRun.next(login);

        // 09 followed by 8 random digits, so each run asks for a code for a different number.
        phone.phoneField.setText(String.format("09%08d", new Random().nextInt(100000000)));
        phone.verifyButton.performClick();
        assertTrue(SdkRun.await(() -> phone.dialog != null));
        // A second tap while the countdown runs is refused with a wait toast instead of sending
        // another code.
        phone.verifyButton.performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("請等待"));
        // The code is read off the dialog text: the six digits after the code label, with the
        // number shown in +886 form.
        Matcher code = Pattern.compile("驗證碼：(\\d{6})").matcher(phone.dialog.message);
        assertTrue(phone.dialog.message, code.find() && phone.dialog.message.contains("+886 "));
        // Advancing the main looper by 121 seconds must run the countdown all the way down to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(121));
        assertEquals(0, phone.countdown);
        // Called directly; the dialog then shows the connection failure text in place of the code.
        new PhoneLoginCallback(phone).onCompleted(new ConnectException(), null); // a new code is asked for with no network
        assertEquals("連線失敗，請確認您的網路狀態再重新嘗試", phone.dialog.message);

        // The first code still logs in after the countdown ended and the resend failed.
        phone.verificationField.setText(code.group(1));
        phone.submitButton.performClick();
        SharedPreferences prefs = prefs(game);
        String message = SdkRun.awaitMessage("LoginEventSuccess/");
        assertEquals("LoginEventSuccess/" + prefs.getString("Guid_7", "?") + "/" + prefs.getString("Token_7", "?"), message);
        assertEquals(7, game.sdk.sdk_getLoginType());

        UnityPlayer.messages.clear();
        openLogin(game); // the next time the login opens, the phone account logs in again, still as type 7
        assertEquals(message, SdkRun.awaitMessage("LoginEventSuccess/"));
        assertEquals(7, game.sdk.sdk_getLoginType());
    }

    @Test
    public void steamLoginFollowsTheOpenIdRedirectBackToTheRealm() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login cancelled = openLogin(game);
        cancelled.btnSteamLogin.performClick();
        // a player who cancels on the Steam page is sent back with no identity: the login screen opens again
        shadowOf(cancelled.webView).getWebViewClient().onPageStarted(cancelled.webView, "https://game.example/signin/?openid.mode=cancel", null);
        // The cancel redirect, fed by hand to onPageStarted, makes the screen start a new
        // sdk_login and finish itself.
        sdk_login login = (sdk_login) SdkRun.next(cancelled);
        assertTrue(cancelled.isFinishing());
        login.btnSteamLogin.performClick();
        String page = shadowOf(login.webView).getLastLoadedUrl();
        // Tapping Steam loads the Steam OpenID login page, with the realm's sign-in path as
        // return_to.
        assertTrue(page, page.startsWith("https://steamcommunity.com/openid/login?"));
        assertTrue(page, page.contains("openid.return_to=https://game.example/signin/"));

        // the Steam page redirects to the realm; the WebView asks the client, then starts loading that page
        String steamId = "7656119" + String.format("%010d", new Random().nextInt(1000000000));
        // steamSignIn gives the redirect back for a 17-digit id made of a fixed 7-digit head and
        // 10 random digits.
        String back = SdkRun.steamSignIn(page, steamId);
        WebViewClient client = shadowOf(login.webView).getWebViewClient();
        // false means the WebView loads the redirect itself; the client acts on it when
        // onPageStarted is called.
        assertFalse(client.shouldOverrideUrlLoading(login.webView, back));
        client.onPageStarted(login.webView, back, null);

        // A new Steam account also goes through InstantLogin, with its Uid stored under _13.
        InstantLogin instant = (InstantLogin) SdkRun.next(login);
        SharedPreferences prefs = prefs(game);
        assertEquals(prefs.getString("Uid_13", "?"), instant.uidView.getText().toString());
        instant.loginButton.performClick();
        assertEquals("LoginEventSuccess/" + prefs.getString("Guid_13", "?") + "/" + prefs.getString("Token_13", "?"),
                SdkRun.awaitMessage("LoginEventSuccess/"));
        assertEquals(13, game.sdk.sdk_getLoginType());
    }

    @Test
    public void aSignedInPlayerIsLoggedInAgainWhenTheLoginScreenOpens() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        String first = SdkRun.guestLogin(game);

        openLogin(game);
        assertEquals(first, SdkRun.awaitMessage("LoginEventSuccess/"));
    }

    @Test
    public void aRefusedAutoLoginGivesTheLoginScreenBack() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        // a returning Google player whose account the library no longer has, then a Steam player whose token expired
        prefs(game).edit().putBoolean("firstRun", false).putBoolean("SDK_LOGIN", true).putInt("LoginType", 10).apply();
        sdk_login google = openLogin(game);
        // After the refused Google re-login no progress dialog remains and btnSdkLogin can be
        // used.
        assertFalse(google.progressDialog.isShowing());
        assertTrue(google.btnSdkLogin.isEnabled());

        // AccID_13 and Token_13 give a Steam account to re-login with; the backend refuses its
        // token.
        prefs(game).edit().putInt("LoginType", 13).putString("AccID_13", "steam1").putString("Token_13", "expired").apply();
        sdk_login login = openLogin(game);
        assertEquals("LoginEventError/帳號或登入憑證錯誤，請重新登入", SdkRun.awaitMessage("LoginEventError/"));
        // Dismissing the error dialog hides the progress dialog and brings back the login view.
        login.loadingDialog.okButton.performClick();
        assertFalse(login.progressDialog.isShowing());
        assertEquals(View.VISIBLE, login.findViewById(login.getResources().getIdentifier("login", "id", login.getPackageName())).getVisibility());
        // No guest account exists yet, so play now goes through InstantLogin before logging in.
        login.btnSdkLogin.performClick();
        ((InstantLogin) SdkRun.next(login)).loginButton.performClick();
        assertTrue(SdkRun.awaitMessage("LoginEventSuccess/") != null);
    }

    @Test
    public void facebookLoginStartsTheFacebookSignInAndShowsItsError() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login login = openLogin(game);
        login.btnFacebookLogin.performClick();
        // btnSdkLogin is disabled while the Facebook sign-in runs.
        assertFalse(login.btnSdkLogin.isEnabled());
        assertEquals(FacebookActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // the Facebook SDK answers through the registered callback
        new FacebookSignInCallback(login).onError(new FacebookException("Invalid key hash: abc"));
        // Once the error comes through the callback, btnSdkLogin is enabled again and the invalid
        // key hash gets its own message.
        assertTrue(login.btnSdkLogin.isEnabled());
        assertTrue(dialogTexts(), dialogTexts().startsWith("Facebook登入\n錯誤: key hash 錯誤\n"));
    }

    @Test
    public void googleLoginStartsTheGoogleSignInAndShowsItsError() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login login = openLogin(game);
        login.btnGoogleLogin.performClick();
        assertFalse(login.btnSdkLogin.isEnabled());
        // Google sign-in is started for a result, which the test answers below.
        ShadowActivity.IntentForResult signIn = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(SignInHubActivity.class.getName(), signIn.intent.getComponent().getClassName());

        // no Google account here: the sign-in screen comes back without one
        shadowOf(login).receiveResult(signIn.intent, Activity.RESULT_CANCELED, null);
        // A RESULT_CANCELED with no data re-enables btnSdkLogin and shows the sign-in error
        // dialog.
        assertTrue(login.btnSdkLogin.isEnabled());
        assertTrue(dialogTexts(), dialogTexts().startsWith("Google登入\n登入錯誤"));
    }

    static SharedPreferences prefs(Activity activity) {
        // Mode 0 is MODE_PRIVATE; this is the same "Preference" file whose values the SDK reads.
        return activity.getSharedPreferences("Preference", 0);
    }

    static sdk_login openLogin(UnityPlayerActivity game) {
        // Returns whichever sdk_login opens first: the policy screen on a first run, otherwise the
        // login screen.
        game.sdk.sdk_login();
        return (sdk_login) SdkRun.next(game);
    }

    static String dialogTexts() {
        // Throws a NullPointerException if no dialog has been shown since the last reset.
        return SdkRun.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }
}
