package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void firstRunAgreesToPoliciesThenGuestLoginReachesTheGame() {
        UnityPlayerActivity game = SdkRun.startGame("NAB_G");
        game.sdk.sdk_login();
        sdk_login policies = (sdk_login) SdkRun.next(game);
        assertFalse(policies.btnAgree.isEnabled());
        policies.btnAgree.performClick();
        assertEquals("請同意以上條款後進行登入", ShadowToast.getTextOfLatestToast());
        assertTrue(game.getSharedPreferences("Preference", 0).getBoolean("firstRun", true));

        policies.agreeCheckBox.setChecked(true);
        assertTrue(policies.btnAgree.isEnabled());
        policies.btnAgree.performClick();
        sdk_login login = (sdk_login) SdkRun.next(policies);

        login.btnSdkLogin.performClick();
        InstantLogin instant = (InstantLogin) SdkRun.next(login);
        SharedPreferences prefs = game.getSharedPreferences("Preference", 0);
        assertEquals(prefs.getString("Uid_0", "?"), instant.uidView.getText().toString());
        assertEquals(prefs.getString("RecoveryID_0", "?"), instant.recoveryView.getText().toString());

        instant.loginButton.performClick();
        assertEquals("LoginEventSuccess/" + prefs.getString("Guid_0", "?") + "/" + prefs.getString("Token_0", "?"),
                SdkRun.awaitMessage("LoginEventSuccess/"));
        assertEquals(0, game.sdk.sdk_getLoginType());
    }
}
