/*
 * Activity that takes one in-app purchase from the item_id extra through to a broadcast result.
 * onCreate connects Play Billing through BillingRetryListener. queryProduct fetches the product
 * and hands the ready billing flow to PurchaseQueryListener, and Play's answers arrive in
 * onPurchasesUpdated. A bought purchase goes to the backend through verify; a grant is consumed,
 * reported to analytics and broadcast. Any failure goes through fail, which broadcasts auth 0 and
 * shows PurchaseAlertDialog. The static backend, verify and productParams helpers are also used by
 * CheckPurchase.
 */
package com.velmerex.softstarsdk;

import app.payment.BillingRetryListener;
import app.payment.PaymentCallback;
import app.payment.ProductDetailsListener;
import app.payment.PurchaseAlertDialog;
import app.payment.PurchaseQueryListener;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;

import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// 遊戲內 Google Play 儲值
public class IngamePayment extends Activity implements PaymentCallback, PurchasesUpdatedListener {

	/**
	 * Fixed when the class loads, from AnalyticsApplication.packageName. Every result of this
	 * screen, success or failure, is broadcast on it and limited to this package.
	 */
	public static final String ACTION_PAYMENT_RESULT = "com.softstarSDK.SDK_PAYMENT_RESULT_" + AnalyticsApplication.packageName;

	public View loadingLayout;
	public ProgressDialog loadingDialog;
	public String payId, gameId, serverId;
	public BillingClient billingClient;
	public AppEventsLogger facebookLogger;
	public FirebaseAnalytics analytics;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(getResources().getIdentifier("ingamepay", "layout", getPackageName()));
		loadingLayout = findViewById(getResources().getIdentifier("loadingLayout", "id", getPackageName()));
		setFinishOnTouchOutside(false);

		Bundle extras = getIntent().getExtras();
		gameId = extras.getString("GAME_ID");
		serverId = extras.getString("server_id");
		// item_id is the Play product id; it is used to fetch the product and again for analytics
		// after a grant.
		payId = extras.getString("item_id");

		facebookLogger = AppEventsLogger.newLogger(this);
		analytics = FirebaseAnalytics.getInstance(this);

		// The progress dialog stays up until a success or a cancel dismisses it; fail only hides
		// loadingLayout and shows the error dialog.
		loadingDialog = ProgressDialog.show(this, "儲值中", "請稍候");
		loadingDialog.setCanceledOnTouchOutside(false);

		// enablePendingPurchases lets Play return pending purchases, which verifyPurchases turns
		// away until they are PURCHASED.
		billingClient = BillingClient.newBuilder(this)
				.enablePendingPurchases()
				.setListener(this).build();
		// Connect to Play Billing; a failed connection is reported by the listener, success queries the product.
		billingClient.startConnection(new BillingRetryListener(this));
	}

	public final void queryProduct() {
		billingClient.queryProductDetailsAsync(productParams(payId, BillingClient.ProductType.INAPP), (billingResult, productDetails) -> {
			// An OK response with an empty list also fails, because the flow needs
			// productDetails.get(0).
			if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || productDetails.isEmpty()) {
				fail("查詢品項錯誤");
				return;
			}
			BillingFlowParams flowParams = BillingFlowParams.newBuilder()
					.setProductDetailsParamsList(Collections.singletonList(
							BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails.get(0)).build()))
					.build();
			QueryPurchasesParams params = QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build();
			// Owned in-app purchases are looked up before any flow starts, and
			// PurchaseQueryListener receives both the details and the ready flow params.
			billingClient.queryPurchasesAsync(params, new PurchaseQueryListener(this, productDetails, flowParams));
		});
	}

	@Override
	public final void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
		// An OK code with a null list falls through to the last branch and is reported there with
		// the OK code.
		if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
			verifyPurchases(purchases);
		} else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
			// A cancel sends a fixed auth 0 result but, unlike fail, shows no error dialog and
			// closes the screen.
			sendResult("{\"auth\":\"0\",\"desc\":\"\\u5132\\u503c\\u5df2\\u53d6\\u6d88\"}");
			loadingDialog.dismiss();
			finish();
		} else {
			fail("Google儲值出現錯誤，請洽客服(" + billingResult.getResponseCode() + ")");
		}
	}

	// The game's backend checks the purchase and grants it; only then is it consumed and reported as paid.
	public final void verifyPurchases(List<Purchase> purchases) {
		// Only the first purchase in the update is handled.
		Purchase purchase = purchases.get(0);
		if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
			fail("購買未完成,請完成交易");
			return;
		}
		verify(this, purchase, gameId, serverId)
				.asString()
				.setCallback((e, result) -> {
					try {
						JSONObject json = new JSONObject(result);
						// A backend refusal is shown with the backend's own desc. A missing auth
						// or desc, a non-numeric auth or an unparsable reply goes to the catch
						// instead.
						if (Integer.parseInt(json.getString("auth")) != 1) {
							fail(json.getString("desc"));
							return;
						}
						// A failed consume leaves the purchase owned: the next purchase finds and verifies it again.
						billingClient.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(),
								(billingResult, purchaseToken) -> billingResult.getDebugMessage());
						// Product details are fetched again only for ProductDetailsListener;
						// neither this query nor the consume is waited on before the broadcast.
						billingClient.queryProductDetailsAsync(productParams(payId, BillingClient.ProductType.INAPP), new ProductDetailsListener(this));
						// The success broadcast carries the backend's reply unchanged.
						sendResult(result);
						loadingDialog.dismiss();
						finish();
					} catch (Exception ex) {
						fail("儲值驗證錯誤,請洽客服");
					}
				});
	}

	public final void showErrorDialog(String title, String message) {
		PurchaseAlertDialog dialog = new PurchaseAlertDialog(this);
		dialog.payment = this;
		dialog.title = title;
		dialog.message = message;
		dialog.show();
	}

	private void fail(String desc) {
		// quote escapes the text, so a desc containing quotes or newlines still yields valid JSON;
		// for example, a"b becomes "a\"b".
		sendResult("{\"auth\":\"0\",\"desc\":" + JSONObject.quote(desc) + "}");
		// The dialog work is posted to the UI thread because fail is also reached from billing and
		// network callbacks.
		runOnUiThread(() -> {
			loadingLayout.setVisibility(View.INVISIBLE);
			showErrorDialog("儲值錯誤", desc);
		});
	}

	private void sendResult(String result) {
		Intent intent = new Intent();
		intent.putExtra("RESULT", result);
		intent.setAction(ACTION_PAYMENT_RESULT);
		intent.setPackage(getPackageName());
		sendBroadcast(intent);
	}

	/**
	 * Wraps one product id and type into the single-item list that the query needs.
	 */
	public static QueryProductDetailsParams productParams(String productId, String productType) {
		return QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(
				QueryProductDetailsParams.Product.newBuilder()
						.setProductId(productId)
						.setProductType(productType)
						.build())).build();
	}

	// POST a bought purchase to the game's backend, which checks it and grants it
	static Builders.Any.U verify(Context context, Purchase purchase, String gameId, String serverId) {
		// Adds the first product id, the order id and the purchase token to backend's signed
		// fields; the sign covers only the uid, game id, time and token. A debuggable build posts
		// to the test host.
		return backend(context, AnalyticsApplication.isDebug()
						? "https://mpay-ts.gamesvc.example/fac_service/GooglePlayVerify/"
						: "https://mpay.gamesvc.example/fac_service/GooglePlayVerify/", gameId, serverId)
				.setBodyParameter("ProductID", purchase.getProducts().get(0))
				.setBodyParameter("OrderID", purchase.getOrderId())
				.setBodyParameter("PurchaseToken", purchase.getPurchaseToken());
	}

	// POST to the game's backend with the player's Uid/Token, signed as the other requests are
	static Builders.Any.U backend(Context context, String url, String gameId, String serverId) {
		SharedPreferences prefs = context.getSharedPreferences("Preference", MODE_PRIVATE);
		int loginType = prefs.getInt("LoginType", 0);
		// Uses the same login type to key suffix mapping as AccountManager: type 7 reads Uid_7 and
		// Token_7, and type 4 reads the bare Uid and Token.
		String suffix = loginType == 4 ? "" : loginType == 7 ? "_7" : loginType == 10 ? "_10" : loginType == 13 ? "_13" : "_0";
		// Missing keys are sent as empty strings rather than causing a failure here.
		String uid = prefs.getString("Uid" + suffix, "");
		String token = prefs.getString("Token" + suffix, "");
		// Seconds since the epoch; the same value is sent as timecall and hashed into the sign.
		String timecall = String.valueOf(System.currentTimeMillis() / 1000);

		String sign = "";
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			// The hashed text is the uid, game id, a fixed key, timecall and token joined with no
			// separators; getBytes uses the platform default charset.
			md.update((uid + gameId + "YOUR_SIGN_KEY" + timecall + token).getBytes());
			StringBuilder hexString = new StringBuilder();
			for (byte b : md.digest()) {
				// Each of the 16 digest bytes becomes two lowercase hex digits, giving a
				// 32-character sign; %02x keeps a byte such as 0x0a as 0a, and a negative byte
				// such as -1 prints as ff.
				hexString.append(String.format("%02x", b));
			}
			// If the digest cannot be made, sign stays empty and the request is still built.
			sign = hexString.toString();
		} catch (Exception e) {}

		// This only builds the request; callers add their fields, and the request goes out when
		// they ask for the response through asString.
		return Ion.with(context)
				.load("POST", url)
				.setBodyParameter("Uid", uid)
				.setBodyParameter("Token", token)
				.setBodyParameter("GameID", gameId)
				.setBodyParameter("ServerID", serverId)
				.setBodyParameter("timecall", timecall)
				.setBodyParameter("sign", sign);
	}
}
