/*
 * Handles the server's reply to a Steam account bind. On success it saves the returned account
 * fields to the "Preference" shared preferences and shows a confirmation dialog that closes the
 * bind screen. Otherwise it shows the server's message or a generic error.
 */
package app.payment;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.AccountBind;

import org.json.JSONObject;

public final class SteamBindCallback implements FutureCallback {

    public final AccountBind bindActivity;

    public SteamBindCallback(AccountBind bind) {
        bindActivity = bind;
    }

    public final void handleBindResponse(String result) {
        try {
            JSONObject jResult = new JSONObject(result);
            String auth = jResult.getString("auth");
            String desc = jResult.getString("desc");

            if (auth.equals("1")) {
                // On success, desc is itself a JSON string holding the account fields. A missing
                // SGAccID or AccWSGFlag throws and ends in the generic error.
                JSONObject jDesc = new JSONObject(desc);

                SharedPreferences preferences = bindActivity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
                // Each value is written through its own editor and apply. PartnerName is stored as
                // "0" when it is missing or empty, since optString gives an empty string for an
                // absent key.
                preferences.edit().putString("SGAccID", jDesc.getString("SGAccID")).apply();
                preferences.edit().putString("AccWSGFlag", jDesc.getString("AccWSGFlag")).apply();
                (!"".equals(jDesc.optString("PartnerName")) ? preferences.edit().putString("PartnerName", jDesc.getString("PartnerName")) :
                        preferences.edit().putString("PartnerName", "0")).apply();

                int resId = bindActivity.getResources().getIdentifier("steam_bind_ok", "string", bindActivity.getPackageName());
                // A missing string resource throws here. The outer catch turns that into the
                // generic error instead of showing an empty dialog.
                if (resId == 0) {
                    throw new IllegalArgumentException("Invalid resource ID for string: steam_bind_ok");
                }
                String message = "";
                try {
                    message = bindActivity.getString(resId);
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                }

                ConfirmDialog confirmDialog = new ConfirmDialog(bindActivity, "帳號綁定", message);
                confirmDialog.callback = () -> {
                    confirmDialog.dismiss();
                    bindActivity.finish();
                };
                confirmDialog.show();
            } else {
                bindActivity.showMessage("帳號綁定", desc);
            }
        } catch (Exception e) {
            // 包含連線失敗時 result 為 null
            e.printStackTrace();
            bindActivity.showMessage("帳號綁定", "錯誤:帳號綁定出現錯誤");
        }
    }

    /**
     * The request's exception is not read; only the result is passed on.
     */
    @Override
    public final void onCompleted(Exception e, Object result) {
        handleBindResponse((String) result);
    }
}
