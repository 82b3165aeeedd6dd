/*
 * Checks three login rules kept in the "Preference" shared preferences: which stored Guid key each
 * login type reads and what sdk_getLoginType then reports, the "G." prefix that some game ids put
 * on the stored Guid, and the 6 to 16 character bound on recovery passwords. Each test starts the
 * game activity through SdkRun and calls the SDK as the game would.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.widget.Button;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginRulesTest {

    @Test
    public void theLoginTypePicksThePrefsKeysAndIsReportedAsIs() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SharedPreferences prefs = LoginTest.prefs(game);
        // Each key holds a different marker, so the Guid the SDK returns shows which key it read;
        // apply() updates the in-memory values at once, so the reads below see them.
        prefs.edit().putString("Guid", "facebook").putString("Guid_0", "guest").putString("Guid_7", "phone")
                .putString("Guid_10", "google").putString("Guid_13", "steam").apply();
        // Rows are {LoginType, expected Guid, expected reported type}: 0, 3 and 6 share Guid_0, 4
        // reads the unsuffixed Guid, and 7, 10 and 13 read their own suffix, while 5 still reads
        // Guid_0 but is reported as -1.
        Object[][] cases = {{0, "guest", 0}, {3, "guest", 3}, {4, "facebook", 4}, {6, "guest", 6},
                {7, "phone", 7}, {10, "google", 10}, {13, "steam", 13}, {5, "guest", -1}};
        for (Object[] c : cases) {
            prefs.edit().putInt("LoginType", (Integer) c[0]).apply();
            assertEquals("type " + c[0], c[1], game.sdk.getGuid());
            assertEquals("type " + c[0], c[2], game.sdk.sdk_getLoginType());
        }
    }

    @Test
    public void gamesNasNbgNbjPrefixTheGuidWithG() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        SdkRun.guestLogin(game);
        SharedPreferences prefs = LoginTest.prefs(game);
        // Read once after the NAB_G guest login; the same preferences carry over to each later
        // startGame in this test.
        String guid = prefs.getString("Guid_0", ""), token = prefs.getString("Token_0", "");
        for (String id : new String[]{"NAS", "NBG", "NBJ"}) {
            game = SdkRun.startGame(id);
            LoginTest.openLogin(game); // signed in: logs in again as it opens
            // Only the Guid part gains the "G." prefix; the token is sent unchanged.
            assertEquals(id, "LoginEventSuccess/G." + guid + "/" + token, SdkRun.awaitMessage("LoginEventSuccess/"));
            assertEquals(id, "G." + guid, game.sdk.getGuid());
        }
    }

    @Test
    public void recoveryPasswordsOf6To16CharactersAreSent() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        LoginTest.prefs(game).edit().putBoolean("firstRun", false).apply();
        sdk_login login = LoginTest.openLogin(game);
        login.btnRecover.performClick();
        Button loginButton = login.findViewById(login.getResources().getIdentifier("findaccountlogin", "id", login.getPackageName()));
        login.accountInput.setText("nobody");
        // 5 and 17 characters lie just outside the accepted range and are refused on the spot with
        // a toast.
        for (String password : new String[]{"12345", "12345678901234567"}) {
            ShadowToast.reset();
            login.passwordInput.setText(password);
            loginButton.performClick();
            assertEquals(password, "請確認密碼長度正確", ShadowToast.getTextOfLatestToast());
        }
        // Both bounds pass the length check and go to the server, whose answer for the unknown
        // account arrives as a LoginEventError message with no toast.
        for (String password : new String[]{"123456", "1234567890123456"}) {
            ShadowToast.reset();
            UnityPlayer.messages.clear();
            login.passwordInput.setText(password);
            loginButton.performClick();
            assertEquals(password, "LoginEventError/帳號或密碼錯誤，請重新確認", SdkRun.awaitMessage("LoginEventError/"));
            assertEquals(password, 0, ShadowToast.shownToastCount());
        }
    }
}
