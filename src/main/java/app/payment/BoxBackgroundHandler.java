/*
 * Resets the floating icon's background to the drawable resource named box_n on code 0 or 1, and
 * on code 0 also cancels and clears the view's auto-hide task and timer; other codes are ignored.
 * The codes match what PopupCheckTask posts: 1 while the popup shows, 0 once it does not.
 */
package app.payment;

import android.os.Handler;
import android.os.Message;

import java.util.Timer;
import java.util.TimerTask;

public final class BoxBackgroundHandler extends Handler {
    public final FloatingTouchView floatingWindow;

    public BoxBackgroundHandler(FloatingTouchView floatingWindow) {
        this.floatingWindow = floatingWindow;
    }

    @Override
    public final void handleMessage(Message message) {
        int what = message.what;
        if (what == 0) {
            int identifier = this.floatingWindow.context.getResources().getIdentifier("box_n", "drawable", this.floatingWindow.context.getPackageName());
            this.floatingWindow.floatIcon.setBackgroundDrawable(this.floatingWindow.getResources().getDrawable(identifier));
            TimerTask task = this.floatingWindow.autoHideTask;
            // Both fields are nulled, not only cancelled, because a tap starts a new poll timer
            // only when autoHideTimer is null.
            if (task != null) {
                task.cancel();
                this.floatingWindow.autoHideTask = null;
            }

            Timer timer = this.floatingWindow.autoHideTimer;
            if (timer != null) {
                timer.cancel();
                this.floatingWindow.autoHideTimer = null;
            }
        } else if (what == 1) {
            int identifier = this.floatingWindow.context.getResources().getIdentifier("box_n", "drawable", this.floatingWindow.context.getPackageName());
            this.floatingWindow.floatIcon.setBackgroundDrawable(this.floatingWindow.getResources().getDrawable(identifier));
        }

    }
}
