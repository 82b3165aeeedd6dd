/*
 * Full-screen activity that reads the current login from the "Preference" file and shows its UID
 * and bound partner name. It wires three actions: opening AccountBind (which closes this screen),
 * the delete flow through DeleteAccountClickListener, and logout through a confirmation dialog.
 * The dialog is given this activity as its LogoutCallback. Its sendLogoutResult clears the SDK
 * login flag, signs out of Google and Facebook, and broadcasts the logout to the game.
 */
package com.velmerex.softstarsdk;

import app.payment.DeleteAccountClickListener;
import app.payment.LogoutCallback;
import app.payment.LogoutConfirmDialog;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

/**
 * The account screen: shows the signed-in account, opens the bind and delete screens and logs out.
 */
public class AccountManager extends Activity implements LogoutCallback {

    public SharedPreferences preferences;
    public TextView uidText, partnerText;
    public Button bindButton, deleteButton, logoutButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE); //隱藏標題
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN); //設定全螢幕
        this.getWindow().getDecorView().setSystemUiVisibility(5894);
        setContentView(getResources().getIdentifier("accountmanager", "layout", getPackageName()));
        getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setFinishOnTouchOutside(false);

        // These names must exist in the accountmanager layout; only the close button is
        // null-checked, and the other views are used directly.
        int uidTextId = getResources().getIdentifier("showUID", "id", getPackageName());
        int partnerTextId = getResources().getIdentifier("showPartner", "id", getPackageName());
        int bindButtonId = getResources().getIdentifier("btnAccountBind", "id", getPackageName());
        int deleteButtonId = getResources().getIdentifier("btnDeleteAccount", "id", getPackageName());
        int logoutButtonId = getResources().getIdentifier("btnLogout", "id", getPackageName());
        int closeButtonId = getResources().getIdentifier("closeBtn", "id", getPackageName());
        uidText = findViewById(uidTextId);
        partnerText = findViewById(partnerTextId);
        bindButton = findViewById(bindButtonId);
        deleteButton = findViewById(deleteButtonId);
        logoutButton = findViewById(logoutButtonId);
        Button closeBtn = findViewById(closeButtonId);//X
        if (closeBtn != null) {//按X回上一頁
            closeBtn.setOnClickListener(v -> onBackPressed());
        }

        preferences = getSharedPreferences("Preference", MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        // The key suffix follows the login type: 4 reads Uid, 7 reads Uid_7, 10 reads Uid_10, 13
        // reads Uid_13, and any other value, including the default 0, reads Uid_0.
        // IngamePayment.backend and ConfirmDeleteClickListener use the same mapping.
        String uid = preferences.getString(loginType == 4 ? "Uid" : loginType == 7 ? "Uid_7" : loginType == 10 ? "Uid_10" : loginType == 13 ? "Uid_13" : "Uid_0", "");
        String partner = preferences.getString("PartnerName", "0");
        uidText.setText("UID：" + uid);
        // A partner of "0" (the default when none is stored) or an empty string shows the
        // not-bound label.
        partnerText.setText("綁定帳號：" + ("0".equals(partner) || partner.isEmpty() ? "未綁定" : partner));

        bindButton.setOnClickListener(v -> {
            Intent intent = new Intent();
            intent.setClass(AccountManager.this, AccountBind.class);
            startActivity(intent);
            // This screen finishes as AccountBind starts, so leaving AccountBind does not return
            // here.
            finish();
        });
        deleteButton.setOnClickListener(new DeleteAccountClickListener(this));
        logoutButton.setOnClickListener(v -> {
            LogoutConfirmDialog dialog = new LogoutConfirmDialog(AccountManager.this, "確定要登出遊戲帳號嗎？");
            dialog.accountListener = AccountManager.this;
            dialog.show();
        });
    }

    public final void sendLogoutResult() {
        // The flag is cleared before the sign-outs and the broadcast; the stored Uid and Token
        // keys are kept, unlike in ConfirmDeleteClickListener.
        getSharedPreferences("Preference", MODE_PRIVATE).edit().putBoolean("SDK_LOGIN", false).apply();
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .build();
        // Neither sign-out is waited on before the broadcast goes out.
        GoogleSignIn.getClient(this, gso).signOut();
        LoginManager.getInstance().logOut();

        Intent intent = new Intent();
        intent.putExtra("LogOut", "Success");
        // The broadcast is limited to this app's package, and this activity is not finished here.
        intent.setAction(softstarCoreKit.sdkLogoutAction);
        intent.setPackage(getPackageName());
        sendBroadcast(intent);
    }

    @Override
    public final void onBackPressed() {
        // The back key and the close button both end here, so both return RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }
}
