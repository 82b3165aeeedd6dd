/*
 * Receives the phone-login request's text reply as a FutureCallback and shows its desc in a
 * dialog. On success it also starts a 120-second countdown, driven by CountdownTickRunnable on a
 * new Handler.
 */
package app.payment;

import android.os.Handler;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.PhoneLogin;

import org.json.JSONObject;

public final class PhoneLoginCallback implements FutureCallback<String> {

    public final PhoneLogin login;

    public PhoneLoginCallback(PhoneLogin login) {
        this.login = login;
    }

    @Override
    public void onCompleted(Exception e, String result) {
        JSONObject json;

        try {
            json = new JSONObject(result);
            String auth = json.getString("auth");
            String desc = json.getString("desc");

            if (Integer.parseInt(auth) == 1) {
                this.login.countdown = 120;
                this.login.handler = new Handler();
                this.login.countdownTask = new CountdownTickRunnable(this);
                // Posting without delay makes the first tick run at once, so the count drops to
                // 119 straight away.
                this.login.handler.post(this.login.countdownTask);
                this.login.showDialog("手機登入", desc);
            } else {
                this.login.showDialog("手機登入", desc);
            }
        } catch (Exception ev) {
            // A null or malformed reply lands here. The request exception e picks the message: a
            // network failure text when set, a data-read error otherwise.
            this.login.showDialog("手機登入", e != null ? "連線失敗，請確認您的網路狀態再重新嘗試" : "資料庫讀取資料錯誤");
        }
    }
}
