/*
 * Robolectric tests for the floating touch icon and the menu it opens. Each test starts a game
 * with Float_Acc, Float_Order, Float_Service and Float_Fans written as "1" or "0", which set the
 * buttons the menu shows. Touches are built with screen coordinates and dispatched to the icon's
 * view. Taps open the menu, and drags move and dock the icon by its WindowManager layout params.
 * Menu buttons are found by walking the button container in child order, so an index in these
 * tests is a position among the visible buttons.
 */
package com.velmerex.softstarsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import app.payment.FloatingTouchView;

import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FloatingMenuTest {

    @Test
    public void createShowsTheIconAndATapOpensTheMenuWithTheEnabledButtons() {
        // Account and service are on, order and fans off, so the menu has exactly two buttons,
        // account first.
        UnityPlayerActivity game = startGame("NAB_G", "1", "0", "1", "0");
        game.sdk.createEasyTouchView();
        FloatingTouchView touch = game.sdk.easyTouchView;
        View icon = touch.floatView;
        SdkRun.await(() -> true);
        assertTrue(icon.isAttachedToWindow());

        tap(touch);
        SdkRun.await(() -> true);
        assertTrue(touch.popupWindow.isShowing());
        // While the menu shows, the icon is taken off the window.
        assertFalse(icon.isAttachedToWindow());
        List<ImageButton> buttons = visibleButtons(touch);
        assertEquals(2, buttons.size());
        // Buttons are identified by the drawable resource they were created from, looked up by
        // name.
        assertEquals(drawable(game, "button_accountinformation_p"), shadowOf(buttons.get(0).getDrawable()).getCreatedFromResId());
        assertEquals(drawable(game, "button_serviceinformation_p"), shadowOf(buttons.get(1).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void eachMenuButtonOpensItsScreenAndThePrivacyLinkItsPage() {
        UnityPlayerActivity game = startGame("NBJ_G", "1", "1", "1", "1");
        game.sdk.createEasyTouchView();
        FloatingTouchView touch = game.sdk.easyTouchView;

        assertEquals(AccountManager.class.getName(), openFromMenu(touch, 0).getComponent().getClassName());
        // After a menu choice the icon is back on the window but invisible, while the started
        // screen is in front.
        assertTrue(touch.floatView.isAttachedToWindow());
        assertEquals(View.INVISIBLE, touch.floatView.getVisibility());

        Intent order = openFromMenu(touch, 1);
        assertEquals(OrderRecords.class.getName(), order.getComponent().getClassName());
        // The order screen gets the game id without its "_G" suffix: "NBJ_G" gives "NBJ".
        assertEquals("NBJ", order.getStringExtra("GAME_ID"));

        Intent service = openFromMenu(touch, 2);
        assertEquals(sdk_service.class.getName(), service.getComponent().getClassName());
        // The service screen gets the server id and the character name from the running game.
        assertEquals("1", service.getStringExtra("server_id"));
        assertEquals("player", service.getStringExtra("chaname"));

        Intent fans = openFromMenu(touch, 3);
        NewsPage page = Robolectric.buildActivity(NewsPage.class, fans).setup().get();
        // The fans page loads the fans URL for the game id. It is awaited because the WebView load
        // happens after setup.
        assertTrue(SdkRun.await(() -> "https://sdk-api.example/fans/NBJ".equals(shadowOf(page.webView).getLastLoadedUrl())));

        tap(touch);
        // The privacy button sits in the menu's settingView and opens the privacy page with an
        // ACTION_VIEW intent.
        touch.settingView.findViewById(id(game, "btnPrivacy")).performClick();
        Intent privacy = shadowOf(game).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://game-one.example/privacy", privacy.getDataString());
    }

    @Test
    public void hideShowAndCloseTheIcon() {
        UnityPlayerActivity game = startGame("NAB_G", "1", "1", "1", "1");
        game.sdk.createEasyTouchView();
        View icon = game.sdk.easyTouchView.floatView;
        game.sdk.hideEasyTouchView();
        // Hide and show only toggle the icon's visibility between GONE and VISIBLE; the icon stays
        // attached.
        assertEquals(View.GONE, icon.getVisibility());
        game.sdk.showEasyTouchView();
        assertEquals(View.VISIBLE, icon.getVisibility());

        game.sdk.closeEasyTouchView();
        SdkRun.await(() -> true);
        assertFalse(icon.isAttachedToWindow());
        // Closing detaches the icon and clears easyTouchView. The hide and show calls after it
        // must then do nothing rather than fail.
        assertNull(game.sdk.easyTouchView);
        game.sdk.hideEasyTouchView();
        game.sdk.showEasyTouchView();

        game.sdk.createEasyTouchView();
        SdkRun.await(() -> true);
        // A new create after close attaches a fresh icon.
        assertTrue(game.sdk.easyTouchView.floatView.isAttachedToWindow());
    }

    @Test
    public void messageBadgeShowsOnTheIconAndTheServiceButtonWhenHasMessageIsSet() {
        UnityPlayerActivity game = startGame("NAB_G", "1", "1", "1", "1");
        game.sdk.createEasyTouchView();
        // SdkRun.texts gathers the text shown in a view tree. An empty result means the icon has
        // no badge.
        assertEquals("", SdkRun.texts(game.sdk.easyTouchView.floatView));
        game.sdk.closeEasyTouchView();

        game.getSharedPreferences("Preference", 0).edit().putBoolean("hasMessage", true).apply();
        game.sdk.createEasyTouchView();
        FloatingTouchView touch = game.sdk.easyTouchView;
        // With hasMessage set, the icon shows a "1" badge.
        assertEquals("1\n", SdkRun.texts(touch.floatView));

        tap(touch);
        SdkRun.await(() -> true); // the menu is laid out
        // Opening the menu moves the badge from the icon onto the service button in the menu.
        assertEquals("", SdkRun.texts(touch.floatView));
        assertTrue(SdkRun.texts(touch.settingView).contains("\n1\n"));
        visibleButtons(touch).get(2).performClick();
        // Pressing the service button clears its badge and opens sdk_service.
        assertFalse(SdkRun.texts(touch.settingView).contains("\n1\n"));
        assertEquals(sdk_service.class.getName(), shadowOf(game).getNextStartedActivity().getComponent().getClassName());

        game.sdk.closeEasyTouchView();
        // In landscape the menu is built from a different layout, and the badge must appear there
        // too.
        RuntimeEnvironment.setQualifiers("+land");
        game.sdk.createEasyTouchView();
        tap(game.sdk.easyTouchView);
        SdkRun.await(() -> true);
        assertTrue(SdkRun.texts(game.sdk.easyTouchView.settingView).contains("\n1\n"));
    }

    @Test
    public void dragDocksTheIconToTheNearestEdgeAndASmallMoveIsATap() {
        UnityPlayerActivity game = startGame("NAB_G", "1", "1", "1", "1");
        game.sdk.createEasyTouchView();
        FloatingTouchView touch = game.sdk.easyTouchView;
        // The icon's WindowManager params hold its screen position, and a drag updates them in
        // place.
        WindowManager.LayoutParams window = (WindowManager.LayoutParams) touch.floatView.getLayoutParams();
        // The screen is 320 x 470: top quarter y < 117, bottom quarter y > 353, left half x < 160.
        drag(touch, 5, 5, 250, 300);
        assertEquals(320, window.x);
        assertEquals(295, window.y);
        // Target (100, 200) is in the left half and in neither quarter, so the icon docks left at
        // x = 0 and y = 195.
        drag(touch, 325, 300, 100, 200);
        assertEquals(0, window.x);
        assertEquals(195, window.y);
        // Target (100, 50) is in the top quarter, so the icon docks top at y = 0 and keeps x = 100
        // − 5 = 95.
        drag(touch, 5, 200, 100, 50);
        assertEquals(95, window.x);
        assertEquals(0, window.y);
        // Target (120, 400) is in the bottom quarter, so the icon docks at y = 470 and x = 115.
        // None of the drags opened the menu.
        drag(touch, 100, 5, 120, 400);
        assertEquals(115, window.x);
        assertEquals(470, window.y);
        assertNull(touch.popupWindow);

        // A move of 10 px on each axis still counts as a tap and opens the menu.
        drag(touch, 120, 475, 130, 465);
        assertTrue(touch.popupWindow.isShowing());
    }

    private static UnityPlayerActivity startGame(String id, String acc, String order, String service, String fans) {
        UnityPlayerActivity game = SdkRun.startGame(id);
        // The Float_* flags are written after the game starts, before createEasyTouchView reads
        // them, and "1" shows a button.
        game.getSharedPreferences("Preference", 0).edit().putString("Float_Acc", acc).putString("Float_Order", order)
                .putString("Float_Service", service).putString("Float_Fans", fans).apply();
        return game;
    }

    /** Taps the icon, then the menu's visible button {@code index}; returns the screen it starts. */
    private static Intent openFromMenu(FloatingTouchView touch, int index) {
        tap(touch);
        visibleButtons(touch).get(index).performClick();
        SdkRun.await(() -> true);
        assertFalse(touch.popupWindow.isShowing());
        // The menu's context is the game activity, so the screen a button starts is read from that
        // activity's shadow.
        return shadowOf((Activity) touch.context).getNextStartedActivity();
    }

    /** The menu's shown buttons in order (a badge wraps its button in a frame). */
    private static List<ImageButton> visibleButtons(FloatingTouchView touch) {
        List<ImageButton> buttons = new ArrayList<>();
        collect(touch.buttonContainer, buttons);
        return buttons;
    }

    private static void collect(View view, List<ImageButton> buttons) {
        // Visibility is checked only on the ImageButton itself. Child order decides list order,
        // and a badge frame is just another group to descend into.
        if (view instanceof ImageButton && view.getVisibility() == View.VISIBLE) {
            buttons.add((ImageButton) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), buttons);
            }
        }
    }

    private static void tap(FloatingTouchView touch) {
        // Down and up at the same point, with no move between them, is the icon's tap.
        touch(touch, MotionEvent.ACTION_DOWN, 5, 5);
        touch(touch, MotionEvent.ACTION_UP, 5, 5);
    }

    private static void drag(FloatingTouchView touch, float fromX, float fromY, float toX, float toY) {
        touch(touch, MotionEvent.ACTION_DOWN, fromX, fromY);
        touch(touch, MotionEvent.ACTION_MOVE, toX, toY);
        touch(touch, MotionEvent.ACTION_UP, toX, toY);
    }

    /** A finger at screen point (rawX, rawY), 5 px inside the icon on both axes. */
    private static void touch(FloatingTouchView touch, int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // The event starts at the screen point, and the offset then moves only the view-local
        // position to (5, 5). The raw coordinates keep the screen point, and they are what the
        // icon uses to place itself.
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        event.offsetLocation(5 - rawX, 5 - rawY);
        touch.floatView.dispatchTouchEvent(event);
    }

    private static int drawable(UnityPlayerActivity game, String name) {
        // Looked up by name, and 0 if the resource does not exist.
        return game.getResources().getIdentifier(name, "drawable", game.getPackageName());
    }

    private static int id(UnityPlayerActivity game, String name) {
        return game.getResources().getIdentifier(name, "id", game.getPackageName());
    }
}
