package com.velmerex.softstarsdk;

import android.app.Activity;
import android.app.Dialog;

import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the game's activity stand-in creates the SDK and runs the calls named in
 * -Dgame.calls (default sdk_login), on the Robolectric host with the backend stand-in up.
 * Prints each screen's texts; UnitySendMessage prints what the game receives.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void start() throws Exception {
        UnityPlayerActivity game = SdkRun.startGame(System.getProperty("game.id", "NAB_G"));
        Dialog shown = null;
        for (String call : System.getProperty("game.calls", "sdk_login").split(",")) {
            System.out.println("== game calls " + call);
            game.call(call.trim());
            SdkRun.await(() -> false, 3000);
            Activity screen = SdkRun.next(game);
            if (screen != null) {
                SdkRun.await(() -> false, 3000);
                System.out.println("-- " + screen.getClass().getSimpleName() + " shows:\n" + SdkRun.texts(screen.getWindow().getDecorView()));
            }
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("-- dialog shows:\n" + SdkRun.texts(dialog.getWindow().getDecorView()));
            }
        }
    }
}
