/*
 * Runs on the Timer's own thread, so it touches no views and instead posts a code to the floating
 * view's popupStateHandler: 1 while the popup exists and is showing, 0 otherwise.
 */
package app.payment;

import android.widget.PopupWindow;

import java.util.TimerTask;

public final class PopupCheckTask extends TimerTask {
    public final FloatingTouchView floatingWindow;

    public PopupCheckTask(FloatingTouchView floatingWindow) {
        this.floatingWindow = floatingWindow;
    }

    @Override
    public final void run() {
        PopupWindow popupWindow = floatingWindow.popupWindow;
        if (popupWindow != null && popupWindow.isShowing()) {
            floatingWindow.popupStateHandler.sendEmptyMessage(1);
        } else {
            floatingWindow.popupStateHandler.sendEmptyMessage(0);
        }
    }
}
