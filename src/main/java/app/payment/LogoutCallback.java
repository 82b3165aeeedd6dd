package app.payment;

/**
 * The listener of LogoutConfirmDialog: the account screen that signs the player out.
 */
public interface LogoutCallback {
    void sendLogoutResult();
}
