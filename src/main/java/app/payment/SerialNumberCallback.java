/*
 * Handles the reply to an asynchronous serial-number request on a reward page: the progress dialog
 * is dismissed first, so it closes on every path, and the reply is then read as JSON. When auth
 * parses to 1 the SerNum value fills serialNumberView, and desc is then shown in a ConfirmDialog
 * whose callback is the page. Any exception while doing this, such as a missing key or a
 * non-numeric auth, shows a fixed error message instead.
 */
package app.payment;

import com.koushikdutta.async.future.FutureCallback;
import com.velmerex.softstarsdk.RewardPage;

import org.json.JSONObject;

public final class SerialNumberCallback implements FutureCallback {
    public final RewardPage page;

    public SerialNumberCallback(RewardPage page) {
        this.page = page;
    }

    @Override
    public final void onCompleted(Exception exception, Object result) {
        String response = (String)result;
        page.progressDialog.dismiss();

        try {
            // 解析 JSON
            JSONObject jsonObject = new JSONObject(response);
            String auth = jsonObject.getString("auth");
            String desc = jsonObject.getString("desc");
            int rewardResult = Integer.valueOf(auth);
            if (rewardResult == 1) {
                // 領獎成功，取得序號
                String serialNumber = jsonObject.getString("SerNum");
                page.serialNumberView.setText(serialNumber);
            }
            // 顯示訊息
            page.dialog = new ConfirmDialog(page, "領獎中心", desc);
            page.dialog.callback = page;
            page.dialog.show();

        } catch (Exception ex) {
            // 顯示訊息
            page.dialog = new ConfirmDialog(page, "領獎中心", "錯誤:取得序號出現錯誤");
            page.dialog.callback = page;
            page.dialog.show();
        }
    }
}
