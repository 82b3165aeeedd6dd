/*
 * Full-screen list of the player's payment records for one game. onCreate reads GAME_ID and the
 * stored PayTag, shows a progress dialog and calls requestOrders. requestOrders picks the uid,
 * account id and token stored for the current LoginType, signs them with an MD5 over a fixed
 * concatenation, and POSTs them to the payTracking endpoint. onOrdersResponse dismisses the
 * dialog. It then either fills the ListView through OrderListAdapter or shows a ConfirmDialog
 * whose callback is this activity, so execute closes it.
 */
package com.velmerex.softstarsdk;

import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.OrderListAdapter;
import app.payment.OrderItem;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderRecords extends Activity implements CheckedAction {

    public ConfirmDialog messageDialog;
    public ProgressDialog loadingDialog;
    /**
     * orderId, payDate and point end up holding the last parsed record; each record is also copied
     * into its own OrderItem.
     */
    public String orderId, payDate, point, gameId, payTag, requestUrl;
    public ListView orderList;
    /**
     * Created empty in onCreate before the request, so the response callback can append OrderItem
     * entries to it.
     */
    public ArrayList orders;
    public final boolean useTestServer = AnalyticsApplication.isDebug();

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        setContentView(getResources().getIdentifier("orderrecords", "layout", getPackageName()));
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);
        Bundle bundle = getIntent().getExtras();
        gameId = bundle.getString("GAME_ID");
        // PayTag defaults to an empty string, which later leaves CardID empty.
        payTag = getSharedPreferences("Preference", MODE_PRIVATE).getString("PayTag", "");
        Button closeBtn = findViewById(getResources().getIdentifier("closeBtn", "id", getPackageName()));
        // The close button is optional in the layout; when present, it behaves like the back key.
        if (closeBtn != null) {
            closeBtn.setOnClickListener(v -> onBackPressed());
        }
        orderList = findViewById(getResources().getIdentifier("orderList", "id", getPackageName()));
        orders = new ArrayList<>();
        // Shown before the request is sent and dismissed in onOrdersResponse whatever the outcome.
        loadingDialog = ProgressDialog.show(this, "讀取中", "請稍候");
        requestOrders();
    }

    @Override
    public final void onBackPressed() {
        setResult(RESULT_OK);
        finish();
    }

    public final void requestOrders() {
        SharedPreferences obtainId = getSharedPreferences("Preference", MODE_PRIVATE);
        String newUuid = "";
        // The key suffix follows LoginType: 4 uses the unsuffixed keys, 7, 10 and 13 append _7,
        // _10 and _13, and any other value, including unset, uses _0. For example, LoginType 13
        // reads Uid_13, AccID_13 and Token_13.
        if((obtainId.getInt("LoginType", 0) == 4)) {
            newUuid = (obtainId.getString("Uid", ""));
        } else if((obtainId.getInt("LoginType", 0) == 7)) {
            newUuid = (obtainId.getString("Uid_7", ""));
        } else if((obtainId.getInt("LoginType", 0) == 10)) {
            newUuid = (obtainId.getString("Uid_10", ""));
        } else if((obtainId.getInt("LoginType", 0) == 13)) {
            newUuid = (obtainId.getString("Uid_13", ""));
        } else {
            newUuid = (obtainId.getString("Uid_0", ""));
        }
        String uid = newUuid;
        SharedPreferences obtainAccId = getSharedPreferences("Preference", MODE_PRIVATE);
        String newAccId = "";
        if((obtainAccId.getInt("LoginType", 0) == 4)) {
            newAccId = (obtainAccId.getString("AccID", ""));
        } else if((obtainAccId.getInt("LoginType", 0) == 7)) {
            newAccId = (obtainAccId.getString("AccID_7", ""));
        } else if((obtainAccId.getInt("LoginType", 0) == 10)) {
            newAccId = (obtainAccId.getString("AccID_10", ""));
        } else if((obtainAccId.getInt("LoginType", 0) == 13)) {
            newAccId = (obtainAccId.getString("AccID_13", ""));
        } else {
            newAccId = (obtainAccId.getString("AccID_0", ""));
        }
        // Only the account id is URL-encoded, and the encoded form is what gets both signed and
        // sent.
        String accId = URLEncoder.encode(newAccId);
        SharedPreferences obtainToken = getSharedPreferences("Preference", MODE_PRIVATE);
        String newToken = "";
        if((obtainToken.getInt("LoginType", 0) == 4)) {
            newToken = (obtainToken.getString("Token", ""));
        } else if((obtainToken.getInt("LoginType", 0) == 7)) {
            newToken = (obtainToken.getString("Token_7", ""));
        } else if((obtainToken.getInt("LoginType", 0) == 10)) {
            newToken = (obtainToken.getString("Token_10", ""));
        } else if((obtainToken.getInt("LoginType", 0) == 13)) {
            newToken = (obtainToken.getString("Token_13", ""));
        } else {
            newToken = (obtainToken.getString("Token_0", ""));
        }
        String token = newToken;
        // Unix time in seconds; the same value is signed and sent as timecall, so the two must not
        // be computed separately.
        long timeCall = System.currentTimeMillis() / 1000;
        // The parts are joined with no separators: accId, uid, the fixed literal, timeCall and
        // token. With accId a, uid 1, timeCall 100 and token t, the input is a1, then the literal,
        // then 100t.
        String targetToMd5 = accId + uid + "SIGN_SECRET_PLACEHOLDER" + timeCall + token;
        String md5 = "";
        String cardId = "";
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("md5");
            // getBytes uses the platform default charset.
            digest.update(targetToMd5.getBytes());
            byte[] messageDigest = digest.digest();
            // Create Hex String
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(String.format("%02X", messageDigest[i]));
            md5 = hexString.toString(); // sign = md5
            md5 = md5.toLowerCase();
        } catch (Exception e) {
        }
        // G and the A/M tags map to the two card id literals; any other tag, including empty,
        // sends an empty CardID.
        if (payTag.equals("G")) {
            cardId = "Google";
        } else if(payTag.equals("A") || payTag.equals("M")) {
            cardId = "APK";
        }
        if (useTestServer) {
            requestUrl = "https://test.sdk-api.example/auth_sdk/payTracking/";
        } else {
            requestUrl = "https://sdk-api.example/auth_sdk/payTracking/";
        }
        // All seven fields are sent as form body parameters; the reply string is handed to
        // onOrdersResponse.
        Ion.with(this)
                .load("POST", requestUrl)
                .setBodyParameter("AccID", accId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("CardID", cardId)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", String.valueOf(timeCall))
                .setBodyParameter("GameID", this.gameId)
                .setBodyParameter("sign", md5)
                .asString()
                .setCallback(this::onOrdersResponse);
    }

    /**
     * exception is not read; a failed request is caught only when response cannot be parsed as the
     * expected JSON.
     */
    private void onOrdersResponse(Exception exception, String response) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        try {
            JSONObject json = new JSONObject(response);
            String auth = json.getString("auth");
            // desc is read as text first; Android's org.json getString also returns an array value
            // as text, so this line succeeds on both reply shapes.
            String desc = json.getString("desc");
            if (Integer.valueOf(auth) == 1) {
                JSONArray payRecords = json.getJSONArray("desc");
                // Each record must have OrderID, PayDate, Point and ServerName. A missing key
                // jumps to the error dialog before any adapter is set, while an empty array sets
                // an adapter over an empty list.
                for (int idx = 0; idx < payRecords.length(); idx++) {
                    JSONObject order = payRecords.getJSONObject(idx);
                    orderId = order.getString("OrderID");
                    payDate = order.getString("PayDate");
                    point = order.getString("Point");
                    String serverName = order.getString("ServerName");
                    orders.add(new OrderItem(orderId, payDate, point, serverName));
                }
                orderList.setAdapter(new OrderListAdapter(this, orders));
            } else {
                // When auth is not 1, desc is the message shown to the user.
                messageDialog = new ConfirmDialog(this, "訂單查詢", desc);
                messageDialog.callback = this;
                messageDialog.show();
            }
        } catch (Exception e) {
            messageDialog = new ConfirmDialog(this, "訂單查詢", "錯誤:訂單查詢出現錯誤");
            messageDialog.callback = this;
            messageDialog.show();
        }
    }

    /**
     * Callback registered on each ConfirmDialog created in onOrdersResponse; it closes only the
     * dialog, and the activity stays open.
     */
    @Override
    public final void execute() {
        messageDialog.dismiss();
    }
}
