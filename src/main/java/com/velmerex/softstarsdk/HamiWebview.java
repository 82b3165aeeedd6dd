/*
 * Opens a full-screen page that loads a reward web page for the game, server, account and
 * character, taking the game and server ids from intent extras and the account and character name
 * from the "Preference" file. Page navigation is handed to HamiResultWebViewClient with this
 * activity, and the cancel button ends the activity with RESULT_OK.
 */
package com.velmerex.softstarsdk;

import app.payment.HamiResultWebViewClient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import java.net.URLEncoder;

public class HamiWebview extends Activity{
	public WebView webView;
	public SharedPreferences prefs;
	public String gameId;
	public String serverId;
	public String guid;
	public String chaname;
	public Button cancelBtn;
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);
		 getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		 setContentView(this.getResources().getIdentifier("hami", "layout", this.getPackageName()));
		
		 // getExtras() must not be null, and GAME_ID and server_id should be present, since both
		 // go into the page URL.
		 Bundle data = getIntent().getExtras();
		 gameId = data.getString("GAME_ID");
	     serverId = data.getString("server_id");
		 
		 prefs= getSharedPreferences("Preference", Context.MODE_PRIVATE);
		 int loginType = prefs.getInt("LoginType", 0);
		 guid = "";
	     // Unlike DeleteAccount, only login types 0, 3 and 6 read Guid_0; a type outside 0, 3, 4,
	     // 6, 7, 10 and 13 (for example 5) leaves guid as an empty string.
	     if(loginType == 4){
	        	guid = 	getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Guid", "");
	     }else if(loginType == 0 || loginType == 3 || loginType == 6){
	        	guid =  getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Guid_0", "");
	     }else if(loginType == 7){
	        	guid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Guid_7", "");
	     } else if (loginType == 10){
			 guid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Guid_10", "");
		 } else if (loginType == 13){
		     guid = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Guid_13", "");
		 }
	    chaname = getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Chaname", "");
	    webView = findViewById(getResources().getIdentifier("mWebview", "id", this.getPackageName()));
	    cancelBtn = findViewById(getResources().getIdentifier("btnCancel", "id", this.getPackageName()));
	    
	    // Passing true also clears the disk cache, so the page is fetched fresh each time.
	    webView.clearCache(true);
	    // Overview mode with a wide viewport zooms the page out to fit the screen width.
	    webView.getSettings().setLoadWithOverviewMode(true);
	    webView.getSettings().setUseWideViewPort(true);
	    webView.getSettings().setBuiltInZoomControls(true);
	    // Pinch zoom stays available while the on-screen zoom buttons are hidden.
	    webView.getSettings().setDisplayZoomControls(false);
	    webView.getSettings().setJavaScriptEnabled(true);
	    // Only the character name is URL-encoded, using the one-argument encode and the platform's
	    // default charset, so "A B" becomes "A+B"; guid and serverId are appended as they are.
	    webView.loadUrl("https://dev.sdk.example/ExternalReward/Hami/index/" + gameId + "?" + "Guid=" + guid+ "&ServerID=" + serverId +
	    				"&ChaID=" + URLEncoder.encode(chaname));
	    webView.setWebViewClient(new HamiResultWebViewClient(this));

	    cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancel reports RESULT_OK rather than RESULT_CANCELED to the calling activity.
				HamiWebview.this.setResult(RESULT_OK);
		        HamiWebview.this.finish();
				
			}
		});

	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
}
