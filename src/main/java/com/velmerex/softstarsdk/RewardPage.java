/*
 * Shows a full-screen reward screen for the game and server whose ids come from the launching
 * intent. On creation it wires the close, get-code and copy buttons and posts a signed request for
 * the list of reward events. populateSpinner turns the response into three parallel lists, whose
 * index i matches spinner position i. The get-code button posts a second signed request for the
 * selected event, and SerialNumberCallback handles the reply. Both requests read the uid, account
 * id and token from shared preferences, with keys chosen by the stored login type, and sign them
 * with a lowercase hex MD5.
 */
package com.velmerex.softstarsdk;

import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.RewardItemSelectedListener;
import app.payment.SerialNumberCallback;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardPage extends Activity implements CheckedAction {
	
	/**
	 * populateSpinner fills these three lists together, so names.get(i), memos.get(i) and
	 * serIds.get(i) describe the same event shown at spinner position i.
	 */
	public ArrayList names;
	public ArrayList memos;
	public ArrayList serIds;
	public String gameId;
	public String serverId;
	
	/**
	 * Set once when the activity is constructed; when true, both requests go to the test host
	 * instead of the production host.
	 */
	public final boolean useTestServer = AnalyticsApplication.isDebug();

	/**
	 * These hold the fields of the event currently being parsed in populateSpinner's loop, so
	 * after a full parse they describe the last event in the list.
	 */
	public String serId;
	public String serName ;
	public String serMemo ;
	
	public ProgressDialog progressDialog;
	
	public Spinner spinner;
	public Button closeButton;
	public Button getCodeButton;
	public Button copyButton;
	
	public TextView contentView;
	public TextView serialNumberView;
	
	public ConfirmDialog dialog;
	public String url;
	
	public ArrayAdapter adapter;
	/**
	 * Used both for the spinner's closed view and for its drop-down rows.
	 */
	public int spinnerLayoutId;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		

		// Resources are found by name at runtime, and getIdentifier returns 0 when no resource has
		// that name.
		int layoutId = getResources().getIdentifier("reward", "layout", getPackageName());
		setContentView(layoutId);

		// Touching outside the window does not end the activity; only the close button or a back
		// press ends it.
		setFinishOnTouchOutside(false);

		// The launching intent must carry extras. GAME_ID is used for both requests, and server_id
		// only for the serial-number request.
		Bundle extras = getIntent().getExtras();
		gameId = extras.getString("GAME_ID");
		serverId = extras.getString("server_id");

		int spinnerId = getResources().getIdentifier("rewardspinner", "id", getPackageName());
		int closeId = getResources().getIdentifier("close", "id", getPackageName());
		int getCodeId = getResources().getIdentifier("btnGetcode", "id", getPackageName());
		int copyId = getResources().getIdentifier("btnCopycode", "id", getPackageName());
		int contentId = getResources().getIdentifier("Content", "id", getPackageName());
		int serialnumberId =  getResources().getIdentifier("serialNumber", "id", getPackageName());
		spinnerLayoutId = getResources().getIdentifier("spinner", "layout", getPackageName());

		spinner = findViewById(spinnerId);
		closeButton = findViewById(closeId);
		getCodeButton = findViewById(getCodeId);
		copyButton = findViewById(copyId);
		contentView = findViewById(contentId);
		serialNumberView = findViewById(serialnumberId);
		
		// The close button is optional in the layout; when present it ends the activity with
		// RESULT_OK, just like onBackPressed.
		if (closeButton != null) {
		    closeButton.setOnClickListener(view -> {
		        setResult(Activity.RESULT_OK);
		        finish();
		    });
		}

		getCodeButton.setOnClickListener(this::requestSerialNumber);
		// Copying puts whatever text the serial view shows at that moment on the clipboard as
		// plain text.
		copyButton.setOnClickListener(view -> {
		    if(serialNumberView.getText().toString() != null){
		        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		        ClipData clip = ClipData.newPlainText("label", serialNumberView.getText().toString());
		        clipboard.setPrimaryClip(clip);
		    }
         });

		// The event request starts at once, and the spinner stays empty until its response
		// arrives.
		loadRewardEvents(gameId);
	}

	/**
	 * Posts the credentials, the timestamp, the game id and the signature. The response arrives
	 * asynchronously at populateSpinner, which dismisses the progress dialog shown here.
	 */
	public final void loadRewardEvents(String gameID) {
		String timeCall;
		progressDialog = ProgressDialog.show(this, "讀取活動清單中", "請稍候");
		
		String Uid = getUid();
		String AccID = getAccountId();
		String Token = getToken();
		
		// Unix time in seconds; for example, 12345678 ms becomes 12345. The same string is both
		// signed and sent as timecall, so the two values match.
		long time = System.currentTimeMillis() / 1000l;
		
		String SDKToken = "YOUR_SDK_SECRET";
		
		// The account id is URL-encoded before signing and before it is sent, so both carry the
		// encoded form; for example, a@b becomes a%40b.
		AccID = URLEncoder.encode(AccID);
		timeCall = String.valueOf(time);		
		// The signed text joins account id, uid, SDK key, timestamp and token in that order, and
		// any change of order changes the digest.
		String md5 = AccID + Uid + SDKToken + timeCall + Token;
		
		String sign = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("md5");
			// getBytes uses the platform default charset, which is UTF-8 on Android.
			digest.update(md5.getBytes());
			byte[] m = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i<m.length; ++i) {
            	// A byte passed to %02X prints as its unsigned value, so (byte) -1 gives FF. The
            	// 16 digest bytes therefore yield 32 hex characters, which are then lowercased.
            	String hex = String.format("%02X", m[i]);
                sb.append(hex);
            }
            sign = sb.toString().toLowerCase();
        }
		catch (Exception ex)
		{
		}

		// The endpoint is stored in the url field and is overwritten by the next request.
		url = useTestServer ? "https://mmm-ts.gamesdk.example/auth_sdk/SerEvent/" 
				: "https://mmm.gamesdk.example/auth_sdk/SerEvent/";

				Ion
				.with(this)
				.load("POST", url)
				.setBodyParameter("AccID", AccID)
				.setBodyParameter("Uid", Uid)
				.setBodyParameter("Token", Token)
				.setBodyParameter("timecall", timeCall)
				.setBodyParameter("GameID",gameID)
				.setBodyParameter("sign", sign)
				.asString()
				.setCallback(this::populateSpinner)

				; 
	}
	
	/**
	 * Key choice: login type 4 uses AccID, and 7, 10 or 13 use AccID_ followed by that number. Any
	 * other value, including the default 0 when none is stored, uses AccID_0, and a missing key
	 * yields an empty string.
	 */
	public final String getAccountId(){
		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String id_str = "AccID_0";     
		if(loginType == 4)
			id_str = "AccID";        
		else if(loginType == 7)
			id_str = "AccID_7";
		else if(loginType == 10) 
			id_str = "AccID_10"; 
		else if(loginType == 13) 
			id_str = "AccID_13"; 
		
		String accId = prefs.getString(id_str, "");	
		return accId;
	}
	
	/**
	 * Uses the same login-type mapping as getAccountId, with Token as the prefix.
	 */
	public final String getToken(){

		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String tokenKey = "Token_0";    
		if(loginType == 4)
			tokenKey = "Token";        
		else if(loginType == 7)
			tokenKey = "Token_7";
		else if (loginType == 10) 
			tokenKey = "Token_10";
		else if (loginType == 13) 
			tokenKey = "Token_13";
		String token = prefs.getString(tokenKey, "");
		return token;
	}

	private void requestSerialNumber(View view){
        // Position -1 means no row is selected. serIds stays null until an event list has parsed.
        if (serIds == null || spinner.getSelectedItemPosition() < 0) { // no event listed to ask for
            return;
        }
        progressDialog = ProgressDialog.show(this, "取得序號中", "請稍候");

        String Uid = getUid();
        String AccID = getAccountId();
        String Token = getToken();

        // The spinner position indexes serIds directly, which relies on the parallel lists built
        // in populateSpinner.
        String SerID = (String) serIds.get(spinner.getSelectedItemPosition());

        long time = System.currentTimeMillis() / 1000l;
        String SDKToken = "YOUR_SDK_SECRET";

        AccID = URLEncoder.encode(AccID);
        
        // The signature is built the same way as in loadRewardEvents; time is converted to text
        // twice, and both conversions give the same string.
        String md5 = AccID + Uid + SDKToken + String.valueOf(time) + Token;

        String sign = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("md5");
            digest.update(md5.getBytes());
            byte[] m = digest.digest();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < m.length; ++i) {
                String hex = String.format("%02X", m[i]);
                sb.append(hex);
            }
            sign = sb.toString().toLowerCase();
        } catch (Exception ex) {
        }

        url = useTestServer ? "https://mmm-ts.gamesdk.example/auth_sdk/GetSerNum/" :
                "https://mmm.gamesdk.example/auth_sdk/GetSerNum/";
                Ion
                        .with(this)
                        .load("POST", url)
                        .setBodyParameter("AccID", AccID)
                        .setBodyParameter("Uid", Uid)
                        .setBodyParameter("Token", Token)
                        .setBodyParameter("ServerID", serverId)
                        .setBodyParameter("timecall", String.valueOf(time))
                        .setBodyParameter("GameID", gameId)
                        .setBodyParameter("SerID", SerID)
                        .setBodyParameter("sign", sign)
                        .asString()
                        .setCallback(new SerialNumberCallback(this))
                        ;
	}

	/**
	 * The exception argument is not read. Any parse failure, including a null or non-JSON
	 * response, ends in the catch and shows the generic error dialog.
	 */
	private void populateSpinner(Exception e, String response){
        progressDialog.dismiss();
        try {
            JSONObject jsonObject = new JSONObject(response);
			String auth = jsonObject.getString("auth");
			String desc = jsonObject.getString("desc");

			// All three lists are replaced on every response, so reloading discards the earlier
			// events.
			names = new ArrayList();
			memos = new ArrayList();
			serIds = new ArrayList();

			// auth must be a numeric string. A value of 1 means desc holds the event array; any
			// other value means desc is a message for the dialog.
			if(Integer.valueOf(auth)== 1){
				JSONArray eventArray = jsonObject.getJSONArray("desc");
				
				// Each element needs SerID, SerName and SerMemo. A missing key jumps to the catch,
				// leaving the lists partly filled and the adapter unchanged.
				for (int i = 0; i < eventArray.length(); i++){
					JSONObject valueObj = eventArray.getJSONObject(i);
					serId = valueObj.getString("SerID"); // 序號ID
					serName = valueObj.getString("SerName");// 序號名稱
					serMemo = valueObj.getString("SerMemo");// 序號敘述
					serIds.add(serId);
					names.add(serName);
					memos.add(serMemo);
				}

				// The adapter is built over the names list only; the ids and memos are reached
				// through the matching index.
				adapter = new ArrayAdapter( this, spinnerLayoutId, names);
				adapter.setDropDownViewResource(spinnerLayoutId);
				spinner.setAdapter(adapter);
				spinner.setSelection(0);
				spinner.setOnItemSelectedListener(new RewardItemSelectedListener(this));
			}else{
				dialog = new ConfirmDialog(this, "領獎中心", desc);
				dialog.callback = this;
				dialog.show();
			} 
		} catch (Exception exception) {
			dialog = new ConfirmDialog(this, "領獎中心", "錯誤:讀取活動出現錯誤");
			dialog.callback = this;
			dialog.show();
		}
	}

	/**
	 * Dismisses only the dialog stored last in the dialog field and leaves this activity open.
	 */
	@Override
	public final void execute() {
		dialog.dismiss();
	}


	/**
	 * Uses the same login-type mapping as getAccountId, with Uid as the prefix.
	 */
	public final String getUid(){
		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String uid_str = "Uid_0";    
		if(loginType == 4)
			uid_str = "Uid";        
		else if(loginType == 7)
			uid_str = "Uid_7";
		else if(loginType == 10) 
			uid_str = "Uid_10"; 
		else if(loginType == 13) 
			uid_str = "Uid_13"; 
		String Uid = prefs.getString(uid_str, "");
		return Uid;
	}
	/**
	 * Ends the activity with RESULT_OK, the same result as the close button.
	 */
	@Override
	public final void onBackPressed() {
		setResult(Activity.RESULT_OK);
		finish();
	}
}
