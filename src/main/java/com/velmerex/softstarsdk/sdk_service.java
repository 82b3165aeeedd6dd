/*
 * Runs a full-screen customer-service screen that lists the user's past support questions, opens a
 * question form, and shows the detail of a tapped question. onCreate finds its views by resource
 * name, binds historyAdapter to historyItems, and wires the add, history and close buttons. The
 * list reloads through requestHistory on every resume, on the history button and on backing out of
 * a detail. requestHistory reads credentials for the stored login type, signs them with MD5 and
 * posts them with Ion. onHistoryResponse then fills the parallel lists and the adapter. Both
 * fragments are placed in the layHistory container and are tracked in fields so that back handling
 * can tell which one is showing.
 */
package com.velmerex.softstarsdk;

import app.payment.HistoryDetailFragment;
import app.payment.CheckedAction;
import app.payment.ConfirmDialog;
import app.payment.QuestionFragment;
import app.payment.ItemInfo;
import app.payment.ServiceListAdapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.koushikdutta.ion.Ion;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements CheckedAction so that ConfirmDialog instances created here can call back into
 * execute().
 */
public class sdk_service extends FragmentActivity implements CheckedAction
{
	/**
	 * Read once when the activity object is constructed; it picks the test or production endpoint
	 * in requestHistory.
	 */
	public final boolean useTestServer = AnalyticsApplication.isDebug();

	public String gameId;
	public String serverId;
	public String serviceUrl;

	/**
	 * Raw lists filled in the same loop as historyItems, so index i in nids or statuses describes
	 * row i of the adapter.
	 */
	public ArrayList nids = null;
	public ArrayList subjects = null;
	public ArrayList statuses = null;
	public ArrayList sortNames = null;
	public ArrayList createDates = null;
	public ArrayList<ItemInfo> historyItems = null;
	public RecyclerView questionList = null;
	public ServiceListAdapter historyAdapter = null;

	public TextView noHistoryText = null;
	public Button initHistory;
	public View historyDataView = null;
	public LinkedHashMap entryMap = null;

	public ConfirmDialog messageDialog = null;

	/**
	 * Container id resolved in onCreate; both fragments are added or replaced into it.
	 */
	public int layoutHistoryId = 0;
	public QuestionFragment questionFragment = null;
	public HistoryDetailFragment historyDetailFragment = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		View decorView = getWindow().getDecorView();
		int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		decorView.setSystemUiVisibility(uiOptions);

		// Resources are resolved by name at runtime; getIdentifier returns 0 when a name is
		// absent, so each name must exist in the host app's resources.
		int layoutId = this.getResources().getIdentifier("customservice", "layout", this.getPackageName());
		setContentView(layoutId);
		this.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		this.setFinishOnTouchOutside(false);

		int initaddId = this.getResources().getIdentifier("btnNewPost", "id", getPackageName());
		int inithistoryId = this.getResources().getIdentifier("btnHistory", "id", getPackageName());
		int servicelayoutID = this.getResources().getIdentifier("servicelayout", "id", getPackageName());
		Button closeBtn = findViewById(this.getResources().getIdentifier("closeBtn", "id", getPackageName()));
		if( closeBtn != null)
		{
			closeBtn.setOnClickListener(closeView ->{
				onBackPressed();
			});
		}

		int historydatalayoutId = this.getResources().getIdentifier("historydatalayout", "layout", this.getPackageName());
		layoutHistoryId = this.getResources().getIdentifier("layHistory", "id", this.getPackageName());

		FrameLayout frameLayout = this.findViewById(servicelayoutID);
		LayoutInflater layoutInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With attachToRoot true, inflate returns the root frameLayout rather than the inflated
		// child, so historyDataView is the container and later lookups search inside it.
		historyDataView = layoutInflater.inflate(historydatalayoutId, frameLayout, true);

		int questionListId = this.getResources().getIdentifier("questionlist", "id", getPackageName());
		int noHistoryId = this.getResources().getIdentifier("noHistory", "id", getPackageName());
		questionList = historyDataView.findViewById(questionListId);
		noHistoryText = historyDataView.findViewById(noHistoryId);

		Button initAdd = findViewById(initaddId);
		initHistory = findViewById(inithistoryId);

		// The launching intent must carry extras with GAME_ID and server_id; these are forwarded
		// to both fragments and to the request.
		Bundle b = this.getIntent().getExtras(); //get extra data
		gameId = b.getString("GAME_ID");
		serverId = b.getString("server_id");

		SharedPreferences sharedPreferences = getSharedPreferences("Preference", MODE_PRIVATE);

		historyItems = new ArrayList<>();
		subjects = new ArrayList<>();
		nids = new ArrayList<>();
		statuses = new ArrayList<>();
		sortNames = new ArrayList<>();
		createDates = new ArrayList<>();

		entryMap = new LinkedHashMap<String, Integer>();

		// In a freshly created activity the field is still null, so the adapter is built over the
		// same historyItems list that onHistoryResponse appends to.
		if (historyAdapter != null)
		{
			historyAdapter.clearItems();
		}
		else
		{
			historyAdapter = new ServiceListAdapter(this, historyItems);
		}

		LinearLayoutManager manager = new LinearLayoutManager(this);
		manager.setOrientation(RecyclerView.VERTICAL);
		questionList.setLayoutManager(manager);
		questionList.setAdapter(historyAdapter);
		historyAdapter.notifyDataSetChanged();

		// Position maps straight onto nids and statuses because they were appended alongside
		// historyItems; tapping row 2 passes nids.get(2) and statuses.get(2) to the detail.
		historyAdapter.listener = (view, position) ->
		{
			Bundle bdHistory = new Bundle();
			bdHistory.putString("GAME_ID",gameId);
			bdHistory.putString("nid",(String)nids.get(position));
			bdHistory.putString("ServerID", serverId);
			bdHistory.putString("status", (String)statuses.get(position));

			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			historyDetailFragment = new HistoryDetailFragment();
			historyDetailFragment.setArguments(bdHistory);
			transaction.replace(layoutHistoryId, historyDetailFragment, "HistoryDetailFragment");
			// The back-stack entry lets onBackPressed see a nonzero count and pop back to the list
			// instead of finishing.
			transaction.addToBackStack("HistoryDataFragment");
			transaction.commit();
		};

		//---initAdd-----
		initAdd.setOnClickListener(addView -> {
			Bundle b1 = new Bundle();
			b1.putString("GAME_ID", gameId);
			b1.putString("server_id", serverId);
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// One form instance is reused across taps and is added to the back stack only the
			// first time it is attached.
			if (null == questionFragment)
			{
				questionFragment = new QuestionFragment();
			}
			questionFragment.setArguments(b1);

			// When a detail has been opened, it is hidden and the form is shown over it in the
			// same transaction.
			if (null != historyDetailFragment)
			{
				//Hide detail
				transaction.hide(historyDetailFragment);

				if (!questionFragment.isAdded())
				{
					transaction.add(layoutHistoryId, questionFragment, "QuestionLayoutFragment");
					transaction.addToBackStack("QuestionLayoutFragment");
				}
				transaction.show(questionFragment);
			}
			else
			{
				if (!questionFragment.isAdded())
				{
					transaction.add(layoutHistoryId, questionFragment, "QuestionLayoutFragment");
					transaction.addToBackStack("QuestionLayoutFragment");
				}
				else
				{
					transaction.show(questionFragment);
				}
			}
			transaction.commit();
		});

		//---initHistory-----
		initHistory.setOnClickListener(historyView ->
		{
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

			// Hiding both fragments reveals the list underneath; the adapter is then cleared and
			// reloaded from the server.
			if (null != questionFragment)
			{
				transaction.hide(questionFragment);
			}

			if (null != historyDetailFragment)
			{
				transaction.hide(historyDetailFragment);
			}
			transaction.commit();

			historyAdapter.clearItems();
			requestHistory();
		});

		String version = sharedPreferences.getString("Version", "");
		version = version.split("_")[0];
		version = version.split(":")[1];
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Only request code 1 is handled. From API levels above P, a denial also opens a dialog
		// offering to go to settings, and on every API level a denial shows a toast.
		if(requestCode == 1)
		{
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P)
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					grantResults.toString();
				}
				else
				{
					grantResults.toString();
					messageDialog = new ConfirmDialog(this,"前往設定開啟權限","您曾經拒絕檔案存取權限,是否前往設定頁面開啟權限?");
					messageDialog.callback = this;
                   	messageDialog.show();
				}
			}

        	if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        	{
        	    permissions.toString();
 			}
			else
			{
				permissions.toString();
				Toast.makeText(this, "相簿存取權限錯誤\n無法新增您的相片到問題中", Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

    }

	/**
	 * Called by the ConfirmDialog whose callback was set to this activity; it dismisses whichever
	 * dialog messageDialog currently holds.
	 */
	@Override
	public void execute()
	{
		messageDialog.dismiss();
	}

	@Override
	public void onActivityResult(int requestCode,  int resultCode,  Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Example: list, then tap a row (one back-stack entry, questionFragment still null), then
	 * back. The detail is popped, the list reloads and the activity stays open. If the form is
	 * visible, or the stack is empty, control falls through to finish().
	 */
	@Override
	public void onBackPressed() {
		//return from activity
		int entryCount = getSupportFragmentManager().getBackStackEntryCount();
		if (entryCount != 0) {

			if (questionFragment != null && historyDetailFragment != null)
			{
				if (!questionFragment.isHidden())
				{
					historyDetailFragment.isHidden();
				}
				else if (!historyDetailFragment.isHidden() && historyDetailFragment.isAdded())
				{
					getSupportFragmentManager().popBackStack();
					historyAdapter.clearItems();
					requestHistory();
					return;
				}
			}
			else if (null == questionFragment && historyDetailFragment.isAdded())
			{
				getSupportFragmentManager().popBackStack();
				historyAdapter.clearItems();
				requestHistory();
				return;
			}
		}
		else
		{
			getSupportFragmentManager().getBackStackEntryCount();
		}

		// Also reached through the close button, which calls onBackPressed.
		finish();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including the first one right after onCreate; the rows are
		// cleared first, as the other callers do, so that they are not appended again.
		historyAdapter.clearItems();
		requestHistory();
	}

	private void requestHistory()
	{
		//history server

		String accId = "";
		String uid = "";
		String token = "";
		SharedPreferences sharedPreferences = getSharedPreferences("Preference",MODE_PRIVATE);
		// Login type picks the key suffix: 4 reads the unsuffixed keys, 7, 10 and 13 read keys
		// ending in _7, _10 and _13, and any other value reads the _0 keys. The same choice is
		// repeated below for AccID and Token.
		int loginType = sharedPreferences.getInt("LoginType", 0);

		if (loginType == 4)
		{
			uid = sharedPreferences.getString("Uid", "");
		}
		else if (loginType == 7)
		{
			uid = sharedPreferences.getString("Uid_7", "");
		}
		else if (loginType == 10)
		{
			uid = sharedPreferences.getString("Uid_10", "");
		}
		else if (loginType == 13)
		{
			uid = sharedPreferences.getString("Uid_13", "");
		}
		else
		{
			uid = sharedPreferences.getString("Uid_0", "");
		}

		sharedPreferences = getSharedPreferences("Preference",MODE_PRIVATE);
		loginType = sharedPreferences.getInt("LoginType", 0);
		if (loginType == 4)
		{
			accId = sharedPreferences.getString("AccID", "");
		}
		else if (loginType == 7)
		{
			accId = sharedPreferences.getString("AccID_7", "");
		}
		else if (loginType == 10)
		{
			accId = sharedPreferences.getString("AccID_10", "");
		}
		else if (loginType == 13)
		{
			accId = sharedPreferences.getString("AccID_13", "");
		}
		else
		{
			accId = sharedPreferences.getString("AccID_0", "");
		}

		sharedPreferences = getSharedPreferences("Preference",MODE_PRIVATE);
		loginType = sharedPreferences.getInt("LoginType", 0);
		if (loginType == 4)
		{
			token = sharedPreferences.getString("Token", "");
		}
		else if (loginType == 7)
		{
			token = sharedPreferences.getString("Token_7", "");
		}
		else if (loginType == 10)
		{
			token = sharedPreferences.getString("Token_10", "");
		}
		else if (loginType == 13)
		{
			token = sharedPreferences.getString("Token_13", "");
		}
		else
		{
			token = sharedPreferences.getString("Token_0", "");
		}

		// Unix time in whole seconds; it is both hashed into the sign and sent as timecall, so the
		// two always match.
		long timeCall = System.currentTimeMillis()/1000; //sec
		String sign = "";

		// sign = lower-case hex md5 of encoded AccID + Uid + key + timecall + Token
		accId = URLEncoder.encode(accId);
		String encryptSign = accId + uid;
		encryptSign += "YOUR_SIGN_KEY";
		encryptSign += timeCall;
		encryptSign += token;
		try {
			// MD5 yields 16 bytes, formatted as 32 uppercase hex digits and then lowercased. If
			// the digest throws, sign stays empty.
			MessageDigest digest = MessageDigest.getInstance("md5");
			digest.update(encryptSign.getBytes());
			byte[] bytes = digest.digest();
			StringBuilder sbdr = new StringBuilder();
			for (byte b : bytes) {
				sbdr.append(String.format("%02X", b));
			}
			sign = sbdr.toString().toLowerCase();
		} catch (Exception e) {
		}

		serviceUrl = (useTestServer) ?
				"https://api-test.example/auth_sdk/service_list/" :
				"https://api.example/auth_sdk/service_list/";

		// Asynchronous POST; the string body and any error are handed to onHistoryResponse.
		Ion.with(sdk_service.this)
				.load("POST", serviceUrl)
				.setLogging("getHistoryData", Log.ERROR)
				.setBodyParameter("AccID", accId)
				.setBodyParameter("Uid", uid)
				.setBodyParameter("Token", token)
				.setBodyParameter("timecall", String.valueOf(timeCall))
				.setBodyParameter("GameID", gameId)
				.setBodyParameter("sign", sign)
				.asString()
				.setCallback(this::onHistoryResponse);
	}

	/**
	 * The exception argument is not read. A null or malformed result makes the JSONObject
	 * constructor throw, which lands in the catch and shows an error dialog.
	 */
	private void onHistoryResponse(Exception e, String result){
		try {

			JSONObject obj = new JSONObject(result);
			String auth = obj.getString("auth");

			// auth "1" means success and fills the list, and "0" shows the server's message in
			// place of the list. Any other number changes nothing, and a non-numeric value throws
			// NumberFormatException into the catch.
			if (Integer.parseInt(auth) == 1)
			{
				subjects.clear();
				entryMap.clear();
				nids.clear();
				statuses.clear();

				// When auth is 1, desc is an array of entries; when auth is 0, it is a plain
				// message string.
				JSONArray jArray = obj.getJSONArray("desc");

				for(int i = 0; i < jArray.length(); i++)
				{
					JSONObject historyObj = jArray.getJSONObject(i);
					String subject = historyObj.getString("Subject");
					String sortName = historyObj.getString("SortName");
					String createDate = historyObj.getString("CreateDate");
					String status = historyObj.getString("Status");

					subjects.add(subject);
					nids.add(historyObj.getString("nid"));
					statuses.add(historyObj.getString("Status"));

					sortNames.add(sortName);
					createDates.add(createDate);
					// historyItems is the list the adapter was built with, so the single
					// notifyDataSetChanged after the loop displays every new row.
					historyItems.add(new ItemInfo(createDate, sortName ,subject,status));
				}

				historyAdapter.notifyDataSetChanged();
				questionList.setVisibility(View.VISIBLE);
				noHistoryText.setVisibility(View.GONE);
			}
			else if (Integer.parseInt(auth) == 0)
			{
				questionList.setVisibility(View.GONE);
				noHistoryText.setVisibility(View.VISIBLE);
				String errorMessage = obj.getString("desc");
				noHistoryText.setText(errorMessage);
			}
		} catch (Exception error) {
			messageDialog = new ConfirmDialog(this,"查詢紀錄","錯誤:取得資訊錯誤");
			messageDialog.callback = this;
			messageDialog.show();
		}
	}

}
