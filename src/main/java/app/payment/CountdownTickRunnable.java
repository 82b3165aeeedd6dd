/*
 * Runs once a second on the phone-login handler, lowering the login's countdown field until it
 * reaches zero.
 */
package app.payment;

public final class CountdownTickRunnable implements Runnable {

    public final PhoneLoginCallback owner;

    public CountdownTickRunnable(PhoneLoginCallback callback) {
        this.owner = callback;
    }

    @Override
    public void run() {
        // Reposting before the zero check means the removeCallbacks below cancels that fresh post,
        // so the chain stops at 0.
        owner.login.countdown--;
        owner.login.handler.postDelayed(this, 1000L);
        if (owner.login.countdown == 0) {
            owner.login.handler.removeCallbacks(owner.login.countdownTask);
        }
    }
}
