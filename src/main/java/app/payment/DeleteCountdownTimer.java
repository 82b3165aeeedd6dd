/*
 * Ten-second countdown, ticking each second, that keeps the delete button disabled and shows the
 * seconds left in a confirmation prompt, then enables the button.
 */
package app.payment;

import android.os.CountDownTimer;
import android.widget.Button;
import android.widget.TextView;

public final class DeleteCountdownTimer extends CountDownTimer {

    public final Button button;
    public final TextView statusText;

    public DeleteCountdownTimer(Button button, TextView statusText) {
        super(10000L, 1000L);
        this.button = button;
        this.statusText = statusText;
    }

    @Override
    public void onFinish() {
        this.button.setEnabled(true);
        this.statusText.setText("請確認是否刪除帳號");
    }

    @Override
    public void onTick(long millisUntilFinished) {

        this.button.setEnabled(false);
        // Integer division truncates, so 7,400 ms left shows 7.
        this.statusText.setText("請確認是否刪除帳號，剩餘" + (millisUntilFinished / 1000) + "秒");

    }
}
