/*
 * Runs the account deletion screen: onCreate finds the views by resource name, creates a Google
 * sign-in client, hands this activity to the delete, back and countdown helpers, and stores the
 * layouts and the confirm button in fields. requestDeleteAccount builds an MD5-signed form POST
 * from the credentials stored for the current login type, and onDeleteResponse either swaps to the
 * success layout or shows the server's message through showAlert. Because the callback uses fields
 * filled in onCreate, a request is only valid after onCreate has run.
 */
package com.velmerex.softstarsdk;

import app.payment.ConfirmDialog;
import app.payment.ConfirmDeleteClickListener;
import app.payment.DeleteRequestClickListener;
import app.payment.BackPressClickListener;
import app.payment.DeleteCountdownTimer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.koushikdutta.ion.Ion;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

import org.json.JSONObject;

public class DeleteAccount extends Activity {

    public ConstraintLayout deleteLayout;
    public ConstraintLayout deleteOkLayout;
    public Button confirmButton;
    public ConfirmDialog dialog;
    public GoogleSignInClient signInClient;
    public String deleteUrl;
    /**
     * Read once when the activity is created; it picks between the test and the production delete
     * endpoint in requestDeleteAccount.
     */
    public final boolean testServer = AnalyticsApplication.isDebug();

    //userLogout
    public static final String LOGOUT_ACTION = "com.softstarSDK.SDK_LOOUT_" + AnalyticsApplication.packageName;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These flags hide the status and navigation bars and let the layout draw beneath them;
        // IMMERSIVE_STICKY lets a swipe show the bars briefly without leaving full screen.
        final int FULL_SCREEN = View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_FULLSCREEN |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().getDecorView().setSystemUiVisibility(FULL_SCREEN);
        // Layouts, drawables and view ids are looked up by name at runtime, so the host package
        // must contain these names; getIdentifier returns 0 for a name it cannot find.
        setContentView(this.getResources().getIdentifier("showalert_up", "layout", this.getPackageName()));

        int bgId = this.getResources().getIdentifier("bg_p", "drawable", this.getPackageName());
        getWindow().setBackgroundDrawableResource(bgId);

        int deleteUserTextId = this.getResources().getIdentifier("text_user", "id", this.getPackageName());
        int deleteLayoutId = this.getResources().getIdentifier("conslayout_delete", "id", this.getPackageName());
        int deleteAccountBtnId = this.getResources().getIdentifier("delete_ok", "id", this.getPackageName());
        int cancelBtnId = this.getResources().getIdentifier("delete_can", "id", this.getPackageName());
        int deleteTimeTextId = this.getResources().getIdentifier("text_delete_time", "id", this.getPackageName());
        int deleteOkLayoutId = this.getResources().getIdentifier("conslayout_delete_ok", "id", this.getPackageName());
        int confirmButtonId = this.getResources().getIdentifier("delete_ok_2", "id", this.getPackageName());
        // This id is a drawable, not a view; it becomes the background of the user text view.
        int deleteTitleId = this.getResources().getIdentifier("delete_info_title", "drawable", this.getPackageName());


        deleteOkLayout = findViewById(deleteOkLayoutId);
        confirmButton = findViewById(confirmButtonId);
        ((TextView)findViewById(deleteUserTextId)).setBackgroundResource(deleteTitleId);

        deleteLayout = findViewById(deleteLayoutId);
        Button deleteBtn = findViewById(deleteAccountBtnId);
        Button backBtn = findViewById(cancelBtnId);
        TextView deleteTimeText = findViewById(deleteTimeTextId);

        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        signInClient = GoogleSignIn.getClient(this, gso);

        // The deletion form is shown first; onDeleteResponse hides it and shows the success layout
        // only after the server accepts.
        deleteLayout.setVisibility(View.VISIBLE);

        // Each listener receives this activity, so it can call back into methods such as
        // requestDeleteAccount or finish.
        deleteBtn.setOnClickListener(new DeleteRequestClickListener(this));
        backBtn.setOnClickListener(new BackPressClickListener(this));

        // start countdown after entering the delete page
        new DeleteCountdownTimer(deleteBtn, deleteTimeText).start();
    }

    /**
     * LoginType picks the key suffix for Uid, Token and AccID: 4 uses no suffix, 7, 10 and 13 use
     * "_7", "_10" and "_13", and any other value falls back to "_0". For example, loginType 10
     * reads Uid_10, Token_10 and AccID_10. Every missing value reads as an empty string.
     */
    public final void requestDeleteAccount() throws UnsupportedEncodingException {
        String gameId = getSharedPreferences("Preference", Context.MODE_PRIVATE)
                .getString("GameID", "");

        String uid;
        int loginType = getSharedPreferences("Preference", Context.MODE_PRIVATE).getInt("LoginType", 0);
        if (loginType == 4) {
            uid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Uid", "");
        } else if (loginType == 7) {
            uid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Uid_7", "");
        } else if (loginType == 10) {
            uid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Uid_10", "");
        } else if (loginType == 13){
            uid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Uid_13", "");
        } else {
            uid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Uid_0", "");
        }

        String token;
        if (loginType == 4) {
            token = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Token", "");
        } else if (loginType == 7) {
            token = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Token_7", "");
        } else if (loginType == 10) {
            token = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Token_10", "");
        } else if (loginType == 13){
            token = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Token_13", "");
        } else {
            token = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Token_0", "");
        }

        String accId;
        if (loginType == 4) {
            accId = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("AccID", "");
        } else if (loginType == 7) {
            accId = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("AccID_7", "");
        } else if (loginType == 10) {
            accId = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("AccID_10", "");
        } else if (loginType == 13){
            accId = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("AccID_13", "");
        } else {
            accId = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("AccID_0", "");
        }

        // Unix time in seconds. It goes into both the signature and the body, so both must use
        // this same value.
        long timecall = System.currentTimeMillis() / 1000;

        // accId is URL-encoded before signing, so the signature covers the encoded form, and that
        // same encoded string is sent as the AccID parameter.
        accId = URLEncoder.encode(accId,"UTF-8");
        String apiKey = "YOUR_API_KEY";
        // Field order matters for the signature: with accId "a", uid "u", timecall 100 and token
        // "t", the input is "a" + "u" + apiKey + "100" + "t".
        String originalStr = accId + uid + apiKey + timecall + token;
        String sign = "";
        try {
            MessageDigest mDigest = MessageDigest.getInstance("md5");
            // getBytes() with no argument uses the platform's default charset.
            mDigest.update(originalStr.getBytes());
            byte[] result = mDigest.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : result) {
                // "%02X" prints each byte as two uppercase hex digits, treating negative bytes as
                // unsigned, so -1 becomes "FF". The 16-byte MD5 digest therefore yields 32
                // characters.
                sb.append(String.format("%02X", b));
            }
            // Lowercased at the end, so the sent sign is 32 lowercase hex characters; it stays
            // empty only if the MD5 step throws.
            sign = sb.toString().toLowerCase();
        } catch (Exception exception) {
            // sign stays empty
        }

        // build post body

        deleteUrl = (testServer ? "https://test.sdk.example/auth_sdk/delete_account/" : "https://sdk.example/auth_sdk/delete_account/");
        // The game id and a trailing slash are appended to the endpoint, and the five values are
        // sent as form fields; the reply is read as a string and passed to onDeleteResponse along
        // with any request error.
        Ion.with(DeleteAccount.this).load("POST", deleteUrl + gameId + "/")
                .setBodyParameter("AccID", accId)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("timecall", String.valueOf(timecall))
                .setBodyParameter("Token", token)
                .setBodyParameter("sign", sign)
                .asString()
                .setCallback(this::onDeleteResponse);
    }

    /**
     * Any reply that is not a JSON object with both "auth" and "desc" string-readable keys ends in
     * the catch block, which shows a fixed error alert.
     */
    private void onDeleteResponse(Exception e, String result){
        try {
            String auth = "";
            String desc = "";
            JSONObject obj = new JSONObject(result);
            auth = obj.getString("auth");
            desc = obj.getString("desc");
            // On success the form is swapped for the success layout, and the confirm button gets
            // the last signed-in Google account, which GoogleSignIn returns as null when no
            // account is signed in.
            if (auth.equals("1")) { // deletion accepted
                deleteLayout.setVisibility(View.GONE);
                deleteOkLayout.setVisibility(View.VISIBLE);
                GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
                confirmButton.setOnClickListener(new ConfirmDeleteClickListener(this, account));
            } else {
                // The server's "desc" text is shown as given.
                showAlert(desc);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            showAlert("錯誤:刪除帳號出現錯誤");
        }
    }


    /**
     * Each call creates a new dialog and replaces the one held in the field; the callback is set
     * to dismiss, so confirming just closes it.
     */
    public final void showAlert(String msg) {
        dialog = new ConfirmDialog(DeleteAccount.this, "刪除帳號", msg);
        dialog.callback = dialog::dismiss;
        dialog.show();
    }
}
