/*
 * Shows one support ticket's message thread and lets the user send a follow-up with up to four
 * images. onCreateView binds the view fields, then onViewCreated reads the ticket arguments and
 * calls loadDetail. loadDetail posts a signed form request and parses each returned entry into the
 * entries map, then renderDetail draws it in two passes linked by computed view IDs. Picking
 * images goes through openImagePicker, with results arriving in onActivityResult or
 * PhotoPickerCallback; onActivityResult fills imagePaths and size. submitReply posts those files
 * with the typed text, and showServiceDialog reports the outcome and reloads the thread.
 */
package app.payment;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velmerex.softstarsdk.AnalyticsApplication;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CheckedAction so each ConfirmDialog it opens can call execute() back to dismiss
 * itself.
 */
public class HistoryDetailFragment extends Fragment implements CheckedAction {
    public TextView sortView,subjectView,dateView,fileNameView;
    public ImageButton editButton,accessoryButton,cancelButton,againButton;
    public EditText contentEdit;
    public ScrollView scrollView;
    /**
     * url is overwritten by each loadDetail and submitReply call before use, so it only holds the
     * endpoint of the latest request.
     */
    public String gameId,noticeId,serverId,status,url;
    /**
     * Keys are Integer indexes 0..n-1 in server order. Each value is a Map with "Flag", "Content"
     * and "ImgUrl" strings, each present only when the server sent that field.
     */
    public LinkedHashMap entries;
    public View rootView;
    public LinearLayout requestLayout,answerLayout;
    /**
     * Absolute file paths of the current attachment selection. Each pick replaces it with a new
     * list, and a successful send sets it to null.
     */
    public ArrayList<String> imagePaths;
    public ConfirmDialog dialog;
    /**
     * imageCount is written only by the Android 10 branch of getImagePaths. unresolvedCount counts
     * entries whose Flag is "0" in the latest load. answerLayoutId is the resolved ID of the
     * container that renderDetail fills.
     */
    public int imageCount,unresolvedCount,answerLayoutId;
    /**
     * LoginType fallback. Any value other than 4, 7, 10 or 13, including this default, selects the
     * "_0" preference keys.
     */
    public static final int DEFAULT_FLAG= 0;
    public final boolean debug = AnalyticsApplication.isDebug();
    /**
     * Total attachment size in whole megabytes, rounded up. The send button refuses to send while
     * it is above 5.
     */
    public Long size =0L;

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);//FLAG全螢幕全顯示

        // status is compared with "1" when deciding whether the reply controls stay visible.
        gameId = getArguments().getString("GAME_ID");
        noticeId = getArguments().getString("nid");
        serverId = getArguments().getString("ServerID");
        status = getArguments().getString("status");
        entries = new LinkedHashMap<>();
        loadDetail(noticeId);
    }

    /**
     * Scales by screen density. With density 2.0, 10dp gives 20.0. Callers cast to int, which
     * truncates fractions.
     */
    public final float dpToPx(float dp) {//dp轉px
        return dp * getActivity().getResources().getDisplayMetrics().density;
    }
    /**
     * LoginType picks the key: 4 reads "AccID", 7, 10 and 13 read the suffixed keys, and anything
     * else reads "AccID_0". A missing key yields "".
     */
    public final String getAccId(){//取AccID
        SharedPreferences pref = getActivity().getSharedPreferences( "Preference",Context.MODE_PRIVATE);
        int loginType = pref.getInt("LoginType",DEFAULT_FLAG);
        String acc_id;
        if (loginType == 4) { acc_id = pref.getString("AccID", "");
        } else if (loginType == 7) { acc_id = pref.getString("AccID_7", "");
        } else if (loginType == 10) { acc_id = pref.getString("AccID_10", "");
        } else if (loginType == 13) { acc_id = pref.getString("AccID_13", "");
        } else {acc_id = pref.getString("AccID_0", "");}
        return  acc_id;
    }
    /**
     * Same LoginType-to-key mapping as getAccId, applied to the Token keys.
     */
    public final String getToken(){//取Token
        SharedPreferences pref = getActivity().getSharedPreferences( "Preference",Context.MODE_PRIVATE);
        int loginType = pref.getInt("LoginType",DEFAULT_FLAG);
        String token;
        if (loginType == 4) { token = pref.getString("Token", "");
        } else if (loginType == 7) { token = pref.getString("Token_7", "");
        } else if (loginType == 10) { token = pref.getString("Token_10", "");
        } else if (loginType == 13) { token = pref.getString("Token_13", "");
        } else {token = pref.getString("Token_0", "");}
        return  token;
    }
    /**
     * Same LoginType-to-key mapping as getAccId, applied to the Uid keys.
     */
    public final String getUid(){//取Uid
        SharedPreferences pref = getActivity().getSharedPreferences( "Preference",Context.MODE_PRIVATE);
        int loginType = pref.getInt("LoginType",DEFAULT_FLAG);
        String uid;
        if (loginType == 4) { uid = pref.getString("Uid", "");
        } else if (loginType == 7) { uid = pref.getString("Uid_7", "");
        } else if (loginType == 10) { uid = pref.getString("Uid_10", "");
        } else if (loginType == 13) { uid = pref.getString("Uid_13", "");
        } else {uid = pref.getString("Uid_0", "");}
        return  uid;
    }

    /**
     * Fetches the thread for ticket nid. On success it rebuilds the entries map, updates the
     * header views, decides whether the reply controls are wired, then calls renderDetail.
     */
    public final void loadDetail(String nid) {//取詳細資料
        String uid = getUid();
        String acc_id = getAccId();
        String token = getToken();
        // timecall is Unix time in seconds and is sent both inside the signed text and as its own
        // parameter.
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        String timecall = String.valueOf(currentTimeSeconds);
        String private_key = "YOUR_PRIVATE_KEY";
        // AccID is encoded before signing, so the digest and the AccID body parameter both use the
        // encoded form. The single-argument encode uses the platform default charset.
        acc_id = URLEncoder.encode(acc_id);//URLEncode編碼
        // Field order in this concatenation determines the digest. Reordering it produces a
        // different sign.
        String signSource = acc_id + uid + private_key + timecall + token;
        String sign = "";//MD5演算
        try {
            // Each of the 16 MD5 bytes becomes two hex digits, lowercased at the end, for a
            // 32-character sign. If digesting throws, sign stays "".
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.update(signSource.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02X", b));
            sign = sb.toString().toLowerCase();
        } catch (Exception e) {
        }
        if (debug) { url = "https://staging.example/auth_sdk/service_query/";}
        else {url = "https://api.example/auth_sdk/service_query/";}

        Ion.with(requireActivity())
                .load("POST", url)
                .setLogging("HistoryDetailFragment", Log.ERROR)
                .setBodyParameter("AccID", acc_id)
                .setBodyParameter("Uid", uid)
                .setBodyParameter("Token", token)
                .setBodyParameter("timecall", timecall)
                .setBodyParameter("GameID", gameId)
                .setBodyParameter("sign", sign)
                .setBodyParameter("nid", nid)
                .asString()
                .setCallback((e, result) -> {
                    // Malformed JSON and null fields reach the first catch. That catch opens an
                    // error dialog only while the fragment is still attached.
                    try {
                        JSONObject jsonObject = new JSONObject(result);
                        String str_auth = jsonObject.getString("auth");
                        // Only auth 1 updates anything. Other numbers are silently ignored.
                        // Non-numeric text throws NumberFormatException, which the second catch
                        // swallows.
                        int i_auth = Integer.parseInt(str_auth);
                        if (i_auth == 1) {
                            JSONArray json_desc = jsonObject.getJSONArray("desc");
                            // Reset on every load so the count reflects only the current response.
                            unresolvedCount = 0;
                            for (int ii = 0; ii < json_desc.length(); ii++) {

                                JSONObject detailObj = json_desc.getJSONObject(ii);
                                Map map = new LinkedHashMap();

                                // Subject, CreateDate and SortName write straight to the header
                                // views. When several entries carry one of them, the last entry
                                // that has it wins.
                                if (detailObj.has("Subject")) {
                                    String subject = detailObj.optString("Subject");
                                    subjectView.setText(subject);
                                }

                                if (detailObj.has("Flag")) {
                                    String flag = detailObj.optString("Flag");
                                    map.put("Flag", flag);
                                    // Only the exact string "0" counts. renderDetail draws "0"
                                    // entries with the content icon and black text, and may add
                                    // images to them.
                                    if (flag.equals("0")) {
                                        unresolvedCount += 1;
                                    }
                                }

                                if (detailObj.has("Content")) {
                                    String content = detailObj.optString("Content");
                                    map.put("Content", content);
                                }

                                if (detailObj.has("CreateDate")) {
                                    String createdate = detailObj.optString("CreateDate");
                                    dateView.setText(createdate);
                                }

                                if (detailObj.has("Sort")) {
                                    String sort = detailObj.optString("Sort");
                                }

                                if (detailObj.has("SortName")) {
                                    String sortName = detailObj.optString("SortName");
                                    sortView.setText(sortName);
                                }

                                // A non-empty ImgUrl must parse as a JSON array, or the
                                // JSONException aborts the whole load into the error dialog. The
                                // raw string is stored and renderDetail parses it again.
                                if (detailObj.has("ImgUrl")) {
                                    String imgUrl = detailObj.optString("ImgUrl");
                                    if(imgUrl.length()>0) {
                                        JSONArray array = new JSONArray(imgUrl);
                                        array.length();
                                        array.toString();
                                        for(int ia=0; ia<array.length();ia++){
                                            array.length();
                                            array.getString(ia);
                                        }
                                        map.put("ImgUrl",imgUrl);
                                    }
                                    else{
                                        map.put("ImgUrl","");
                                    }
                                }
                                // The int index is boxed to Integer. renderDetail's details.get(i)
                                // boxes the same way, so lookups match.
                                entries.put(ii, map);
                                Objects.toString(entries);
                            }

                            // getBoolean throws if re_pass is missing, which ends in the error
                            // dialog.
                            boolean re_pass = jsonObject.getBoolean("re_pass");//是否可編輯回覆
                            // Listeners are skipped only when all three conditions hold.
                            // renderDetail later hides the same controls when unresolvedCount >= 3
                            // or status is "1". So with re_pass true and status "1", the listeners
                            // are attached but the controls still end up hidden.
                            if(re_pass==false && status.equals("1") && unresolvedCount >= 3 ){
                                editButton.setVisibility(View.GONE);
                                requestLayout.setVisibility(View.GONE);
                            }
                            else{
                                editButton.setOnClickListener(v -> {
                                    requestLayout.setVisibility(View.VISIBLE);
                                    // Posted so the scroll runs after layout has measured the
                                    // newly visible reply area.
                                    scrollView.post(() -> scrollView.fullScroll(View.FOCUS_DOWN));
                                });

                                accessoryButton.setOnClickListener(this::openImagePicker);

                                cancelButton.setOnClickListener(v -> contentEdit.setText(null));

                                // Checks run in order: size over 5 MB, then more than 4 images,
                                // then empty text. The first failing check shows its toast and
                                // nothing is sent.
                                againButton.setOnClickListener(v -> {
                                    if(size>5){
                                        Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                                    }
                                    else if(imageCount>4){
                                        Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                                    }
                                    else if(contentEdit.getText().length()<1){
                                        Toast.makeText(getActivity(), "請說明您的問題", Toast.LENGTH_LONG).show();
                                    }
                                    else{
                                        submitReply();
                                    }

                                });
                            }
                            renderDetail(entries);
                        }
                    } catch (JSONException | NullPointerException e1) {
                        e1.toString();
                        if (isAdded()) {//已離開畫面時不顯示
                            dialog = new ConfirmDialog(getActivity(), "客服回報", "錯誤:讀取問題紀錄出現錯誤");
                            dialog.callback = this;
                            dialog.show();
                        }
                    } catch (Exception e1) {
                        e1.toString();
                    }
                });
    }

    /**
     * First pass creates and attaches views with computed IDs. Second pass finds them again by
     * those IDs to style and fill them. Flag "0" rows use i*4 to i*4+3, Flag "1" rows add 1000,
     * and image rows use 100+i*10+row*3 plus 1 and 2. For example, i=2 with Flag "0" gives
     * container 8, icon 9, text 10, divider 11, and image row 1 gets 113, 114 and 115.
     */
    public final void renderDetail(LinkedHashMap details) throws JSONException {//生成版面
        // Clears the previous render so a reload after sending a reply does not duplicate rows.
        answerLayout.removeAllViews();//重新載入時清除舊的內容
        // Drawables are resolved by resource name at runtime. The icons differ only between
        // content and reply rows.
        int sq_content = getResources().getIdentifier("textdetailcontent", "drawable", getActivity().getPackageName());
        Drawable s_content = getActivity().getResources().getDrawable(sq_content);
        int sq_reply = getResources().getIdentifier("textdetailreply", "drawable", getActivity().getPackageName());
        Drawable s_reply = getActivity().getResources().getDrawable(sq_reply);

        for (int i=0 ; i < details.size() ; i++) {
            LinearLayout linearLayout = new LinearLayout(getActivity());//創string容器
            View navline = new View(getActivity());
            int ori = getResources().getConfiguration().orientation;
            // Landscape puts the icon beside the text. Portrait stacks them.
            if (ori == Configuration.ORIENTATION_LANDSCAPE) {
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
            } else {
                linearLayout.setOrientation(LinearLayout.VERTICAL);
            }
            ImageView qa = new ImageView(getActivity());
            TextView rowContent = new TextView(getActivity());
            // An entry without a Flag makes this cast-and-compare throw NullPointerException,
            // which loadDetail's callback turns into the error dialog.
            if ( ((String) ((Map)(details.get(i))).get("Flag")).equals("0")){
                linearLayout.setId(i * 4);
                linearLayout.getId();
                qa.setId((i * 4) + 1);
                qa.getId();
                rowContent.setId((i * 4) + 2);
                rowContent.getId();
                navline.setId((i * 4) + 3 );
                navline.getId();
                answerLayout.addView(linearLayout);//服務
                linearLayout.addView(qa);//Q
                linearLayout.addView(rowContent);//Content
                if( ( (Map)( details.get(i) ) ).get("ImgUrl")!=null && !( (Map)( details.get(i) ) ).get("ImgUrl").equals("") ){//無圖片時為空字串
                    String urllist = (String) ( ( (Map)( details.get(i) ) ).get("ImgUrl") ) ;
                    JSONArray array = new JSONArray(urllist);
                    array.toString();
                    // Two images per row, so rows = (count+1)/2. One URL gives 1 row, three give
                    // 2, and four give 2.
                    for(int row = 0; row < (array.length()+1)/2; row++) {
                        LinearLayout Layout = new LinearLayout(getActivity());//創圖片容器
                        Layout.setOrientation(LinearLayout.VERTICAL);
                        Layout.setGravity(Gravity.CENTER);
                        ImageView image1 = new ImageView(getActivity());//創圖片1
                        ImageView image2 = new ImageView(getActivity());//創圖片2
                        Layout.setId(100 + (i * 10) + (row * 3));//容器ID
                        image1.setId(100 + (i * 10) + (row * 3) + 1);//圖片1ID
                        image2.setId(100 + (i * 10) + (row * 3) + 2);//圖片2ID
                        // Image rows go into answerLayout after the entry's text row and before
                        // its divider.
                        answerLayout.addView(Layout);//服務
                        Layout.getId();
                        Layout.addView(image1);//圖片1
                        image1.getId();
                        Layout.addView(image2);//圖片2
                        image2.getId();
                    }
                }
            }else if (((String) ((Map)(details.get(i))).get("Flag")).equals("1")){
                linearLayout.setId( ( i * 4 )+ 1000 );
                linearLayout.getId();
                qa.setId((i * 4) + 1001);
                qa.getId();
                rowContent.setId((i * 4) + 1002);
                rowContent.getId();
                navline.setId((i * 4) + 1003 );
                navline.getId();
                answerLayout.addView(linearLayout);//服務
                linearLayout.addView(qa);//Q
                linearLayout.addView(rowContent);//Content
            }else {
                // Entries with any other Flag get no views and no divider.
                continue;
            }
            answerLayout.addView(navline);//回答_線
        }
        // One params object shared by every divider: full width, 1dp tall, with 10dp above and
        // below.
        LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, (int)dpToPx(1));
        lineParams.setMargins(0, (int)dpToPx(10), 0, (int)dpToPx(10));

        // Walks details in the same order as the first pass, so every computed ID matches a view
        // created there.
        for (int i=0 ; i < details.size() ; i++) {
            ImageView qa = null;
            TextView rowContent = null;
            View navline = null;

            if (((String) ((Map)(details.get(i))).get("Flag")).equals("0")) {

                // findViewById on answerLayout searches all its descendants, including the views
                // created above.
                View linearLayout = answerLayout.findViewById(i * 4);
                qa = (ImageView) ((LinearLayout) linearLayout).findViewById((i * 4) + 1);
                qa.setBackground(s_content);
                rowContent = (TextView) ((LinearLayout) linearLayout).findViewById((i * 4) + 2);
                rowContent.setTextColor(Color.BLACK);
                navline = answerLayout.findViewById((i * 4) + 3);
                if( ( (Map)( details.get(i) ) ).get("ImgUrl")!=null && !( (Map)( details.get(i) ) ).get("ImgUrl").equals("") ){//無圖片時為空字串

                    String urllist = (String) ( ( (Map)( details.get(i) ) ).get("ImgUrl") ) ;
                    JSONArray array = new JSONArray(urllist);
                    String[] strArr = new String[array.length()];

                    LinearLayout.LayoutParams LayoutParams = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    LayoutParams.setMargins(0, (int)dpToPx(0), 0, (int)dpToPx(0));
                    LinearLayout.LayoutParams Params = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    Params.setMargins((int)dpToPx(0), (int)dpToPx(4), (int)dpToPx(0), (int)dpToPx(4));
                    for(int ia=0; ia<array.length(); ia++) {
                        strArr[ia] = array.getString(ia);
                    }
                    Arrays.toString(strArr);
                    // Row 0 takes URLs 0 and 1, row 1 takes URLs 2 and 3. A slot's second image
                    // loads only when that URL exists, so three URLs leave row 1's second
                    // ImageView empty.
                    for( int row=0; row<((array.length()+1)/2); row++) {
                        array.length();
                        View Layout = answerLayout.findViewById(100 + (i * 10) + (row * 3));
                        ImageView image1 = ((LinearLayout)Layout).findViewById(100 + (i * 10) + (row * 3) + 1);
                        ImageView image2 = ((LinearLayout)Layout).findViewById(100 + (i * 10) + (row * 3) + 2);
                        // The row spans the full width. Only the first image gets the 4dp vertical
                        // margins.
                        Layout.setLayoutParams(LayoutParams);
                        image1.setLayoutParams(Params);
                        Layout.getId();
                        image1.getId();
                        image2.getId();
                        if(row==0){
                            image1.getId();
                            // Picasso scales the image to fit within 204x156dp, converted to
                            // pixels, keeping its aspect ratio.
                            Picasso.get().load(strArr[0]).resize((int) dpToPx(204), (int) dpToPx(156)).centerInside().into(image1);
                            if(array.length()>1){
                                image2.getId();
                                Picasso.get().load(strArr[1]).resize((int) dpToPx(204), (int) dpToPx(156)).centerInside().into(image2);
                            }
                        }else if(row==1){
                            image1.getId();
                            Picasso.get().load(strArr[2]).resize((int) dpToPx(204), (int) dpToPx(156)).centerInside().into(image1);
                            if(array.length()>3){
                                image2.getId();
                                Picasso.get().load(strArr[3]).resize((int) dpToPx(204), (int) dpToPx(156)).centerInside().into(image2);
                            }
                        }
                    }
                }
                qa.getId();
                String str_content = (String) ( ( (Map)( details.get(i) ) ).get("Content") ) ;
            }else if (((String) ((Map)(details.get(i))).get("Flag")).equals("1")) {
                View linearLayout = answerLayout.findViewById((i * 4) + 1000);
                qa = (ImageView) ((LinearLayout) linearLayout).findViewById((i * 4) + 1001);
                qa.setBackground(s_reply);
                rowContent = (TextView) ((LinearLayout) linearLayout).findViewById((i * 4) + 1002);
                // Reply rows use the reply icon and orange text to set them apart from content
                // rows.
                rowContent.setTextColor(Color.parseColor("#e05f0a"));
                navline = answerLayout.findViewById((i * 4) + 1003);
                qa.getId();
                String str_content = (String) ( ( (Map)( details.get(i) ) ).get("Content") ) ;
            }
            details.size();

            // The icon is a fixed 43x15dp. The text has weight 1, so in landscape rows it fills
            // the width left beside the icon, with 8dp side margins.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams( (int)dpToPx(43), (int)dpToPx(15));
            LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1);
            lp1.gravity = Gravity.CENTER;
            lp2.setMargins((int)dpToPx(8), 0, (int)dpToPx(8), 0);
            lp2.gravity = Gravity.CENTER;

            // A missing Content casts to null, and setText(null) shows an empty row.
            rowContent.setText ((CharSequence) ( ( (Map)( details.get(i) ) ) .get("Content") ) );
            navline.setBackgroundColor(Color.DKGRAY);
            navline.setLayoutParams(lineParams);
            qa.setAdjustViewBounds(true);
            qa.setScaleType(ImageView.ScaleType.FIT_CENTER);
            qa.setLayoutParams(lp1);
            rowContent.setLayoutParams(lp2);
        }
        // Final visibility rule, applied after every render regardless of how loadDetail wired the
        // listeners.
        if(unresolvedCount >= 3 ||status.equals("1")){
            editButton.setVisibility(View.GONE);
            requestLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Above API 33, the system photo picker is launched through mediaPicker, limited to images,
     * and its result goes to PhotoPickerCallback. Otherwise a chooser over an image pick intent is
     * started with request code 1, which onActivityResult handles.
     */
    private void openImagePicker(View view) {//打開圖片檔案
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU){
            ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(requireActivity());
            mediaPicker.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else{
            Intent intent = new Intent();
            intent.setType("image/*");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2){
                // API 18 and later allow multi-select through EXTRA_ALLOW_MULTIPLE.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }else{
                intent.putExtra(Intent.ACTION_GET_CONTENT, true);}
            intent.setAction(Intent.ACTION_PICK);
            startActivityForResult(Intent.createChooser(intent, "請選擇[相簿]裡的圖片上傳"), 1);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {//圖片檔案回傳Uri
        super.onActivityResult(requestCode, resultCode, data);
        // Canceled picks leave the previous selection, size and file-name text untouched.
        if (resultCode != Activity.RESULT_OK) return;
        if (requestCode == 1) {// 清除上一次選擇的路徑
            // A new list replaces the previous selection, so each pick starts from empty.
            imagePaths = new ArrayList<>();
            imagePaths.clear();
            for (String filePath : getImagePaths(data)) {
                // With more than four paths, this fires on the first iteration before anything is
                // added. Five picked images therefore leave imagePaths empty and the name view
                // hidden.
                if( (getImagePaths(data).size()) > 4 ){
                    fileNameView.setText(null);
                    fileNameView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                    break;
                }
                imagePaths.add(filePath);
            }

            // Running total rounded up to whole megabytes: 1 byte gives 1, and 5 MB plus one byte
            // (5,242,881 bytes) gives 6, which rejects the whole selection. After a rejection,
            // size keeps the over-limit value, so the send button refuses until a new pick resets
            // it.
            size = 0L;
            long totalBytes = 0L;//總位元組數，MB無條件進位
            for (int s = 0; s < imagePaths.size(); s++) {
                totalBytes += new File(imagePaths.get(s)).length();
                size = (totalBytes + 1024 * 1024 - 1) / 1024 / 1024;
                if (size > 5 ){
                    imagePaths = new ArrayList<>();
                    fileNameView.setText(null);
                    fileNameView.setVisibility(View.GONE);
                    Toast.makeText(getActivity(), "選取檔案已超過5MB", Toast.LENGTH_LONG).show();
                    break;
                }
            }

            // One file shows just its name. Several files show each name followed by a newline,
            // e.g. "a.jpg\nb.png\n".
            String show = "";
            for (int i = 0; i < imagePaths.size(); i++) {
               if( imagePaths.size() == 1){
                   show = imagePaths.get(i).substring(imagePaths.get(i).lastIndexOf("/") + 1);
               }
               else {
                   show = show + imagePaths.get(i).substring(imagePaths.get(i).lastIndexOf("/") + 1) + "\n";
               }
            }

            // An empty or rejected selection leaves the view in its current state rather than
            // showing blank text.
            if(!show.equals("")){
                fileNameView.setVisibility(View.VISIBLE);
                fileNameView.setText(show);
            }
            Objects.toString(fileNameView);
            new ArrayList<>(imagePaths).toArray();
        }
    }

    /**
     * Registered as a field initializer so the launcher exists before the fragment is created, as
     * registerForActivityResult requires. The contract caps the system picker at four items.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> mediaPicker =
            registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(4),new PhotoPickerCallback(this));

    /**
     * Turns a picked Uri into a readable file path. A file Uri maps directly to its path. A
     * content Uri is copied into the external cache directory. Any other scheme, an empty query
     * result, or a failed copy returns null.
     */
    public static String getFilePathFromUri(Context context, Uri uri) {//拿取Uri檔案路徑
        File filePath = null;
        if (uri.getScheme().equals("file")) {
            filePath = new File(uri.getPath());
        } else if (uri.getScheme().equals("content")) {
            ContentResolver resolver = context.getContentResolver();
            Cursor returnCursor =
                    resolver.query(uri, null, null, null, null);
            if (returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                String name = returnCursor.getString(nameIndex);
                if (name != null) {
                    // Keeps only the last path segment of the display name, so the copy lands
                    // directly in the cache directory.
                    name = new File(name).getName();
                }
                try (InputStream inputStream = resolver.openInputStream(uri)) {
                    // The prefix is a number from 1000 to 2000, so picking the same image twice
                    // usually makes distinct files, e.g. "1537photo.jpg". A null name is appended
                    // as the text "null".
                    File file = new File(context.getExternalCacheDir().getAbsolutePath(),
                            Math.round(1000 * (1+Math.random())) + name);
                    file.toString(); //回傳檔名及亂數
                    file.isDirectory(); //判斷此路徑名是否為目錄
                    try (FileOutputStream outputStream = new FileOutputStream(file)) {
                        // FileUtils.copy needs API 29. This method is reached only from the
                        // Android 10 branch of getImagePaths.
                        android.os.FileUtils.copy(inputStream, outputStream);
                    }
                    filePath=file;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            returnCursor.close();
        }
        if (filePath == null) return null;//讀不到的圖片不附加
        filePath.getAbsolutePath();

        return filePath.getAbsolutePath();
    }

    /**
     * Converts a pick result into file paths. On Android 10, each Uri is copied into the cache and
     * unreadable ones are skipped. On other versions, each Uri's MediaStore DATA column supplies
     * the path.
     */
    public final ArrayList<String> getImagePaths(Intent data) {//回傳Uri路徑
        if (data.getClipData() == null && data.getData() != null) {//只選一張時圖片在getData()
            // Single picks arrive in getData. Wrapping them in ClipData lets both branches read
            // from one source.
            data.setClipData(ClipData.newRawUri(null, data.getData()));
        }
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.Q){
            ArrayList temArray = new ArrayList<>();
            Uri galleryUri;
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                ArrayList<Uri> magQ = new ArrayList<>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    galleryUri = mClipData.getItemAt(i).getUri();
                    magQ.add(galleryUri);
                    String filePath = getFilePathFromUri(this.getContext(),galleryUri);
                    if (filePath != null) temArray.add(filePath);
                }
                magQ.size();
                // Counts every returned Uri, including ones whose copy failed. This is the value
                // the send button checks against four.
                imageCount = magQ.size();
            }
            temArray.toString();
            return temArray;
        }
        else{
            String[] columns = {MediaStore.Images.Media.DATA};
            Cursor cursor;
            ArrayList temArray = new ArrayList<String>();
            Uri galleryUri;
            if (data.getClipData() != null) {
                ClipData mClipData = data.getClipData();
                ArrayList<Uri> magQ = new ArrayList<Uri>();
                for (int i = 0; i < mClipData.getItemCount(); i++) {
                    // More than four items stops on the first iteration with a toast, so the
                    // returned list is empty.
                    if( (mClipData.getItemCount()) > 4 ){
                        Toast.makeText(getActivity(), "選取檔案請勿超過4個", Toast.LENGTH_LONG).show();
                        break;
                    }
                    galleryUri = mClipData.getItemAt(i).getUri();
                    magQ.add(galleryUri);
                    cursor = getActivity().getContentResolver().query(galleryUri, columns, null, null, null);
                    cursor.moveToFirst();
                    temArray.add(cursor.getString(cursor.getColumnIndex(columns[0])));
                    cursor.close();
                }
                magQ.size();
            }
            temArray.toString();
            return temArray;
        }
    }

    /**
     * Sends the typed text and selected images as a multipart reply to the current ticket, signed
     * exactly like loadDetail. showServiceDialog handles the response.
     */
    public final void submitReply() {//送回覆至Ion
        String uid = getUid();
        String acc_id = getAccId();
        String private_key = "YOUR_PRIVATE_KEY";
        String token = getToken();
        long currentTimeSeconds = System.currentTimeMillis() / 1000;
        String timecall = String.valueOf(currentTimeSeconds);
        acc_id = URLEncoder.encode(acc_id);//URLEncode編碼
        String signSource = acc_id + uid + private_key + timecall + token;
        String sign = "";//MD5運算
        try {
            MessageDigest md5 = MessageDigest.getInstance("md5");
            md5.update(signSource.getBytes());
            byte[] bytes = md5.digest();
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes)
                sb.append(String.format("%02X", b));
            sign = sb.toString().toLowerCase();
        } catch (Exception ignored) {   }

        if(debug) { url = "https://staging.example/auth_sdk/service_new/"; }
        else      { url = "https://api.example/auth_sdk/service_new/"; }

        // The ticket ID is appended to the endpoint as a path segment ending in "/".
        Builders.Any.B request = Ion.with(getActivity()).load("POST", url + noticeId + "/");

        // imagePaths is null when nothing was picked or after a successful send, and then no files
        // are attached.
        if (imagePaths != null) {
            for (int i = 0; i < imagePaths.size(); i++) {
                String image_type ="";
                // The MIME type comes from the case-sensitive extension. Only ".png" and ".jpg"
                // map to a type, and any other name is sent with an empty type.
                if(imagePaths.get(i).endsWith(".png") ){ image_type = "image/png"; }
                else if (imagePaths.get(i).endsWith(".jpg")){ image_type = "image/jpeg"; }
                new ArrayList<String>(imagePaths);
                new ArrayList<String>(imagePaths).toString();
                String ipath = new ArrayList<String>(imagePaths).get(i);
                new ArrayList<String>(imagePaths);
                imagePaths.size();
                new ArrayList<String>(imagePaths).toString();
                String epath = new ArrayList<String>(imagePaths).get(i);
                // Every image uses the same repeated "UploadImg[]" field name.
                request.setMultipartFile("UploadImg[]", image_type, new File(ipath));
            }
        }

        Builders.Any.M built = request.setMultipartParameter("AccID", acc_id)
                .setMultipartParameter("Uid", uid)
                .setMultipartParameter("Token", token)
                .setMultipartParameter("timecall", timecall)
                .setMultipartParameter("GameID", gameId)
                .setMultipartParameter("ServerID", serverId)
                .setMultipartParameter("Content", contentEdit.getText().toString())
                .setMultipartParameter("sign", sign);

        built.asString().setCallback(this::showServiceDialog);
    }

    /**
     * Clears the text box and attachments only when auth is 1. Any parsed response shows its desc
     * in a dialog and reloads the thread. A parse failure shows an error dialog only while the
     * fragment is attached.
     */
    private void showServiceDialog(Exception e, String result) {//顯示回覆提示
        String str_auth;
        String str_desc;
        try {
            JSONObject jObject = new JSONObject(result);
            str_auth = jObject.getString("auth");
            str_desc = jObject.getString("desc");
            if (Integer.parseInt(str_auth) == 1) {//送出成功才清除內容及附件
                contentEdit.setText("");
                fileNameView.setText(null);
                fileNameView.setVisibility(View.GONE);
                imagePaths = null;
            }
            dialog = new ConfirmDialog(getActivity(), "客服回報", str_desc);
            dialog.callback = this;
            dialog.show();
            // Reloading re-runs loadDetail, which re-renders the thread and reapplies the
            // reply-control visibility rules.
            loadDetail(noticeId);
        } catch (Exception ex) {
            if (isAdded()) {//已離開畫面時不顯示
                dialog = new ConfirmDialog(getActivity(), "客服回報", "錯誤:送出回覆出現錯誤");
                dialog.callback = this;
                dialog.show();
            }
        }
    }

    @Override
    public final void execute() {
        dialog.dismiss();
    }

    @Nullable
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(getResources().getIdentifier("historydetaillayout", "layout", getActivity().getPackageName()), container, false);

        int dateId = getResources().getIdentifier("showDate", "id", getActivity().getPackageName());
        int sortId =  getResources().getIdentifier("showSort", "id", getActivity().getPackageName());
        int subjectId = getResources().getIdentifier("showSubject", "id", getActivity().getPackageName());
        int editid = getResources().getIdentifier("showEditContent", "id", getActivity().getPackageName());
        int requestid = getResources().getIdentifier("showRequestContent", "id", getActivity().getPackageName());
        int svid =  getResources().getIdentifier("scrollView", "id", getActivity().getPackageName());
        int contEditId = getResources().getIdentifier("edContent", "id", getActivity().getPackageName());
        int canId = getResources().getIdentifier("requestCancel", "id", getActivity().getPackageName());
        int accessoryId = getResources().getIdentifier("requestAccessory", "id", getActivity().getPackageName());
        int againId = getResources().getIdentifier("requestAgain", "id", getActivity().getPackageName());
        int fileId = getResources().getIdentifier("fileName", "id", getActivity().getPackageName());
        answerLayoutId =  getResources().getIdentifier("answerLayout", "id", getActivity().getPackageName());
        dateView =  rootView.findViewById(dateId);
        sortView = rootView.findViewById(sortId);
        subjectView =  rootView.findViewById(subjectId);
        editButton = rootView.findViewById(editid);
        requestLayout = rootView.findViewById(requestid);
        contentEdit = rootView.findViewById(contEditId);
        cancelButton = rootView.findViewById(canId);
        accessoryButton = rootView.findViewById(accessoryId);
        againButton = rootView.findViewById(againId);
        answerLayout =  rootView.findViewById(answerLayoutId);
        fileNameView = rootView.findViewById(fileId);
        scrollView = rootView.findViewById(svid);
        return rootView;
    }
}
