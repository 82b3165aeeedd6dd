/*
 * Login button click handler: passes the sdk_login activity to its static login-start method, then
 * disables that activity's login buttons.
 */
package app.payment;

import android.view.View;

import com.velmerex.softstarsdk.sdk_login;

public final class LoginButtonListener implements android.view.View.OnClickListener {
    public final sdk_login login;

    @Override
    public final void onClick(View view) {
        sdk_login.startFacebookLogin(login);

        // 禁用登入按鈕
        login.disableLoginButtons();
    }

    public LoginButtonListener(sdk_login login) {
        super();
        this.login = login;
    }
}
