/*
 * Runs a Google Play Billing purchase screen. onCreate reads the launch extras, shows a progress
 * dialog and connects a BillingClient whose setup result goes to BillingSetupListener. Play
 * reports results to onPurchasesUpdated, which shows a dialog for failure codes and acknowledges
 * matching purchases through PurchaseAcknowledgeListener. It also broadcasts a RESULT extra under
 * resultAction, limited to this package. Each dialog calls back into execute, which dismisses it
 * and finishes the activity.
 */
package com.velmerex.softstarsdk;

import app.payment.BillingSetupListener;
import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.PurchaseAcknowledgeListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

public class Subscription extends Activity implements CheckedAction, PurchasesUpdatedListener {

	public ProgressDialog progressDialog;

	public String itemId;

	public ConfirmDialog dialog;
	public int layoutId;
	public BillingClient billingClient;
	/**
	 * Built from AnalyticsApplication.packageName, so the action differs per app, and receivers
	 * must register for this exact string.
	 */
	public static final String resultAction =  "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.packageName;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		Bundle extras = getIntent().getExtras();
		String payTag = extras.getString("PayTag");
		String GameID = extras.getString("GAME_ID");
		
		// The uid and token keys follow the same login-type mapping as RewardPage: 4 has no
		// suffix, 7, 10 and 13 add their number, and anything else uses _0.
		SharedPreferences prefs = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		String uid_str = "Uid_0";    
		if(loginType == 4)
			uid_str = "Uid";        
		else if(loginType == 7)
			uid_str = "Uid_7";
		else if(loginType == 10)
			uid_str = "Uid_10";
		else if (loginType == 13) 
			uid_str = "Uid_13";
		String Uid = prefs.getString(uid_str, "");


		SharedPreferences prefs1 = getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType1 = prefs1.getInt("LoginType", 0);
		String token_str = "Token_0";    
		if(loginType1 == 4)
			token_str = "Token";        
		else if(loginType1 == 7)
			token_str = "Token_7";
		else if(loginType1 == 10) 
			token_str = "Token_10"; 
		else if(loginType1 == 13) 
			token_str = "Token_13"; 
		String Token = prefs1.getString(token_str, "");

		String serverId = extras.getString("server_id");
		String chaName = extras.getString("chaname");

		// Compared later with the first product id of each purchase that Play reports.
		itemId = extras.getString("item_id");

		int laytoutEmergencyId = getResources().getIdentifier("ingamepay", "layout", getPackageName());

		layoutId = getResources().getIdentifier("sdk_custom", "layout", getPackageName());

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layoutId);

		// Only the success branch of onPurchasesUpdated dismisses this dialog.
		progressDialog = ProgressDialog.show(this, "儲值中", "請稍候");
		progressDialog.setCanceledOnTouchOutside(false);
		setFinishOnTouchOutside(false);

		// This activity is the PurchasesUpdatedListener, so every purchase result arrives at
		// onPurchasesUpdated.
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this).build();

		// Connect to Play Billing; the listener is told when setup has finished.
		billingClient.startConnection(new BillingSetupListener(this));
	}

	/**
	 * The failure branch runs when the code is not OK or when Play passes null purchases. An OK
	 * code with a null list falls to default and returns without finishing.
	 */
	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// Check BillingResult

		if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || purchases == null ) {
			switch (billingResult.getResponseCode())
			{
				case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
					// Each error appends a short code to Play's debug message; for example,
					// BILLING_UNAVAILABLE adds 3. These cases return early, so the activity stays
					// open until execute finishes it.
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "3");
					return;
				case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "5");
					return;
				case BillingClient.BillingResponseCode.USER_CANCELED:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "1");

					// Cancelling is the only failure that broadcasts. It uses break rather than
					// return, so finish at the end runs right after the dialog is shown. The
					// message has the same auth and desc shape that RewardPage parses.
					String msg = "{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}";
					Intent intent = new Intent();
					intent.putExtra("RESULT", msg);
					intent.setAction(resultAction);
					// setPackage limits delivery to receivers inside this app.
					intent.setPackage(getPackageName());
					sendBroadcast(intent);
					break;
				case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "-2");
					return;
				case BillingClient.BillingResponseCode.ERROR:
					showDialog("遊戲儲值", "Google儲值出現錯誤，請洽客服" + billingResult.getDebugMessage() + "6");
					return;
				case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "8");
					return;
				case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "4");
					return;
				case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "-1");
					return;
				case BillingClient.BillingResponseCode.SERVICE_TIMEOUT:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "-3");
					return;
				case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
					showDialog("遊戲儲值", billingResult.getDebugMessage() + "2");
					return;
				default:
					return;
				}
		} else {
			// Only purchases whose first product equals itemId are handled. An unacknowledged
			// purchase is acknowledged asynchronously, while an acknowledged one causes recreate,
			// which runs onCreate again and reconnects billing.
			for (Purchase purchase : purchases) {
				if (itemId.equals(purchase.getProducts().get(0)) &&
						purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
					if (!purchase.isAcknowledged()) {
						AcknowledgePurchaseParams acknowledgePurchaseParams =
								AcknowledgePurchaseParams.newBuilder()
										.setPurchaseToken(purchase.getPurchaseToken())
										.build();
						billingClient.acknowledgePurchase(acknowledgePurchaseParams, new PurchaseAcknowledgeListener(this));
					}
					else {
						this.recreate();
					}

				}  else if (itemId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
					// Pending and unspecified purchases only show a dialog here. The finish call
					// below still runs after the loop.
					showDialog("handlePurchases", "購買未完成,請完成交易");
				} else if (itemId.equals(purchase.getProducts().get(0)) && purchase.getPurchaseState() == Purchase.PurchaseState.UNSPECIFIED_STATE) 
				{
					showDialog("handlePurchases", "購買狀態未知,請聯繫客服");
				}
			}

			progressDialog.dismiss();
			String text = billingResult.getDebugMessage();
			String OrderID = purchases.get(0).getOrderId();
			String PackageName = purchases.get(0).getPackageName();
			long PurchaseTime = purchases.get(0).getPurchaseTime();
			int PurchaseState = purchases.get(0).getPurchaseState();
			String DeveloperPayload = purchases.get(0).getDeveloperPayload();
			String PurchaseToken = purchases.get(0).getPurchaseToken();
			boolean autoRenewing = purchases.get(0).isAutoRenewing();

			Intent intent = new Intent();
			// On success, RESULT carries Play's debug message rather than the JSON used on cancel.
			intent.putExtra("RESULT", billingResult.getDebugMessage());
			intent.setAction(resultAction);
			intent.setPackage(getPackageName());
			sendBroadcast(intent);
		} 

		finish();
	}

	/**
	 * Replaces the stored dialog, so execute dismisses only the most recent one.
	 */
	public final void showDialog(String title, String content) {
		dialog = new ConfirmDialog(this, title, content);
		dialog.callback = this;
		dialog.show();
	}

	/**
	 * Runs from any dialog shown by showDialog, and always finishes the activity after dismissing.
	 */
	@Override
	public final void execute() {
		dialog.dismiss();
		finish();
	}
}
