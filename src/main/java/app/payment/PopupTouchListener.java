/*
 * Dismisses the floating view's popup when a touch lands outside it, and moves the floating view's
 * layout position back to its saved coordinates.
 */
package app.payment;

import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

public final class PopupTouchListener implements View.OnTouchListener {

    public final FloatingDragListener host;

    public PopupTouchListener(FloatingDragListener host) {
        this.host = host;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() != MotionEvent.ACTION_OUTSIDE) {
            // Other events are left unconsumed so the popup handles them normally.
            return false;
        }
        FloatingTouchView parent = this.host.state;
        PopupWindow popupWindow = parent.popupWindow;
        if (popupWindow != null) {
            popupWindow.dismiss();
            parent.layoutParams.x = parent.savedX;
            parent.layoutParams.y = parent.savedY;
        }
        return true;
    }
}
