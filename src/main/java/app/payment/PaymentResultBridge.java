/*
 * JavaScript bridge for the payment WebView. The page passes a Base64-encoded JSON result to
 * showResult, which decodes it. By the auth flag and the payment's payTag, it then either starts
 * an in-app Google Play purchase or broadcasts the result on PAYMENT_RESULT_ACTION and shows its
 * desc in a dialog. JSON errors close the payment activity.
 */
package app.payment;

import android.content.Intent;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import com.velmerex.softstarsdk.IngamePayment;
import com.velmerex.softstarsdk.softstarPayment;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class PaymentResultBridge {

    public final softstarPayment payment;

    public PaymentResultBridge(softstarPayment payment) {
        this.payment = payment;
    }

    /**
     * Exposed to page scripts by the annotation; the argument is Base64 text of a UTF-8 JSON
     * object with auth and desc keys.
     */
    @JavascriptInterface
    public void showResult(String encodedResponse) {
        byte[] decodedBytes = Base64.decode(encodedResponse, Base64.DEFAULT);
        String userPayResult = new String(decodedBytes, StandardCharsets.UTF_8);
        try {
            JSONObject json = new JSONObject(userPayResult);
            // auth is kept as text on the payment and parsed as an integer below; a non-numeric
            // value throws and ends in finish().
            payment.pendingMessage = json.getString("auth");
            if (Integer.parseInt(payment.pendingMessage) == 1) {
                // With auth 1, desc is an object for the G tag and plain text for the A and M
                // tags.
                if (payment.payTag.equals("G")) {
                    JSONObject jsonObject = json.getJSONObject("desc");
                    payment.characterName = jsonObject.getString("FacPayID");
                    // read but not stored
                    jsonObject.getString("OrderID");
                    payment.uid = jsonObject.getString("Uid");
                    // Google Play buys the item; its result reaches the game, and its end (request code 100) closes this page
                    Intent intent = new Intent(payment, IngamePayment.class);
                    intent.putExtra("GAME_ID", payment.gameId);
                    intent.putExtra("server_id", payment.serverId);
                    intent.putExtra("chaname", payment.getIntent().getStringExtra("chaname"));
                    intent.putExtra("PayTag", payment.payTag);
                    intent.putExtra("item_id", jsonObject.getString("GoogleKey"));
                    payment.startActivityForResult(intent, 100);
                } else if (payment.payTag.equals("A")) {
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", userPayResult);
                    intent.setAction(softstarPayment.PAYMENT_RESULT_ACTION);
                    payment.sendBroadcast(intent);
                    softstarPayment.showDialog(payment, json.getString("desc"));
                } else if (payment.payTag.equals("M")) {
                    Intent intent = new Intent();
                    intent.putExtra("RESULT", userPayResult);
                    intent.setAction(softstarPayment.PAYMENT_RESULT_ACTION);
                    payment.sendBroadcast(intent);
                    softstarPayment.showDialog(payment, json.getString("desc"));
                }
            } else if (Integer.parseInt(payment.pendingMessage) == 0) {
                Intent intent = new Intent();
                intent.putExtra("RESULT", userPayResult);
                intent.setAction(softstarPayment.PAYMENT_RESULT_ACTION);
                payment.sendBroadcast(intent);
                softstarPayment.showDialog(payment, json.getString("desc"));
            }
        } catch (Exception e) {
            payment.finish();
        }
    }
}
