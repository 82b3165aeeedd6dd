/*
 * Shows a customer-service question form with a category spinner, subject, content and up to four
 * image attachments, and posts it as a multipart request. Picks come back through onActivityResult
 * or the photo-picker launcher. extractSelectedPaths turns them into local file paths, and
 * onActivityResult checks them against the count and size limits. onActivityResult and
 * extractSelectedPaths write selectedFiles, selectedCount and totalSizeMb, and the send handler
 * reads them. The send handler may ask for storage or media permission, depending on the Android
 * version, and then calls submitQuestion. submitQuestion signs the form with an MD5 digest of
 * stored account fields, and showServerReply shows the reply in a ConfirmDialog that execute
 * dismisses.
 */
package app.payment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileUtils;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.velmerex.softstarsdk.AnalyticsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

public class QuestionFragment extends Fragment implements CheckedAction {

    /**
     * These views are found by resource name in onCreateView, so they are null before it runs, and
     * findViewById leaves a field null when the layout lacks that id.
     */
    public Spinner typeSpinner;
    public EditText titleInput;
    public EditText contentInput;
    public Button annexButton;
    public Button clearButton;
    public Button sendButton;
    public TextView filenameView;
    public ScrollView scrollView;

    /**
     * gameId and serverId come from the fragment arguments, and sdkNo comes from the stored
     * Version preference; all of them, and sort, are sent unchanged as form fields.
     */
    public String gameId;
    public String serverId;
    public String sdkNo;
    public String sort;
    /**
     * selectedFiles holds local paths of the attachments, and null means none are sent.
     * selectedCount is the item count of the last gallery result, and totalSizeMb is its running
     * size rounded up to whole megabytes.
     */
    public ArrayList<String> selectedFiles;
    public int selectedCount;
    public Long totalSizeMb = 0L;
    /**
     * Kept in a field so that execute, the dialog's callback, can dismiss the dialog that was
     * shown last.
     */
    public ConfirmDialog messageDialog;

    public static final int DEFAULT_VALUE = 0;
    /**
     * Chooses between the test host and the production host in submitQuestion.
     */
    public final boolean isTestServer = AnalyticsApplication.isDebug();

    /**
     * Registered in a field initializer because registerForActivityResult must be called before
     * the fragment is created; the contract allows at most 4 items, and its results go to
     * FilePickerResultCallback rather than onActivityResult.
     */
    public final ActivityResultLauncher<PickVisualMediaRequest> photoPickerLauncher = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(4),
            new FilePickerResultCallback(this));

    /**
     * Above API 33 this uses the photo picker launcher, limited to images. At API 33 and below it
     * opens a chooser with request code 1, which is the only code onActivityResult handles.
     */
    private void openImagePicker(View v) {
        ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(requireActivity());
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.TIRAMISU) {
            ActivityResultContracts.PickVisualMedia.isPhotoPickerAvailable(requireActivity());
            photoPickerLauncher.launch(new PickVisualMediaRequest.Builder()
                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                    .build());
        } else {
            // A plain ACTION_PICK intent for any image type, wrapped in a chooser so the user can
            // pick the gallery app.
            Intent toGallery = new Intent();
            toGallery.setType("image/*");
            toGallery.putExtra(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ? Intent.EXTRA_ALLOW_MULTIPLE : Intent.ACTION_GET_CONTENT, true);
            toGallery.setAction(Intent.ACTION_PICK);
            this.startActivityForResult(Intent.createChooser(toGallery, "請選擇[相簿]裡的圖片上傳"), 1);
        }
    }

    /**
     * Checks run in a fixed order: total size, then file count, then a non-empty subject, then the
     * permission the running API level needs, and only then submitQuestion. For example, a pick
     * that left selectedCount at 6 shows the count toast even if the subject is empty.
     */
    private void onSubmitClicked(View v) {
        String errMsg = "";
        // The size limit is checked before the count limit. Both rejections empty the current
        // selection, and neither resets totalSizeMb or selectedCount, so the same rejection
        // repeats until a new pick or the clear button.
        if (this.totalSizeMb > 5) {
            this.filenameView.setText(null);
            this.filenameView.setVisibility(View.GONE);
            if (this.selectedFiles != null) {
                this.selectedFiles.clear();
            }
            errMsg = "選取檔案已超過5MB";
            Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
        } else if (this.selectedCount > 4) {
            this.filenameView.setText(null);
            this.filenameView.setVisibility(View.GONE);
            if (this.selectedFiles != null) {
                this.selectedFiles.clear();
            }
            errMsg = "選取檔案請勿超過4個";
            Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
        } else if (!this.titleInput.getText().toString().matches("")) {
            // From API 34 on, the question is submitted with no permission check. API 33 checks
            // READ_MEDIA_IMAGES, below API 29 checks both external storage permissions, and API 29
            // to 32 checks READ_EXTERNAL_STORAGE.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {

                if (Build.VERSION.SDK_INT == Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_MEDIA_IMAGES") != PackageManager.PERMISSION_GRANTED) {
                        // With no rationale to show, the ConfirmDialog explains the need, and its
                        // callback requests the permission and closes itself; this click returns
                        // without submitting.
                        if (!this.shouldShowRequestPermissionRationale("android.permission.READ_MEDIA_IMAGES")) {
                            ConfirmDialog permissionDialog = new ConfirmDialog(this.getActivity(), "權限需求", "您必須同意此權限才能提交照片並向客服人員發送問題。");
                            permissionDialog.callback = () -> {
                                QuestionFragment.this.requestPermissions(new String[]{"android.permission.READ_MEDIA_IMAGES"}, 39967);
                                permissionDialog.dismiss();
                            };
                            permissionDialog.show();
                            return;
                        }

                        // When a rationale should be shown, the dialog's OK button opens this
                        // app's details page in system settings, and the other button only closes
                        // the dialog.
                        if (this.shouldShowRequestPermissionRationale("android.permission.READ_MEDIA_IMAGES")) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                            builder.setMessage("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。");
                            builder.setNegativeButton("OK", (dialog, which) -> {
                                Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + QuestionFragment.this.getActivity().getPackageName()));
                                QuestionFragment.this.startActivity(settingsIntent);
                            });
                            builder.setPositiveButton("取消", (dialog, which) -> {
                            });
                            builder.show();
                        }

                        // Whenever the media permission is missing the click ends here, whichever
                        // dialog was shown.
                        return;
                    }
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    String[] PERMISSIONS_STORAGE;
                    int permission = 0;

                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
                        if (ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this.getContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this.getActivity(), new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"}, 1);
                        } else {
                            permission = 1;
                        }
                    } else {
                        if (ActivityCompat.checkSelfPermission(this.requireContext(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(this.requireActivity(), new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 1);
                        } else {
                            permission = 1;
                        }
                    }

                    if (permission == 0) {
                        PERMISSIONS_STORAGE = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};
                        ActivityCompat.requestPermissions(this.getActivity(), PERMISSIONS_STORAGE, 1);
                        return;
                    }
                } else if (ContextCompat.checkSelfPermission(this.getActivity(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                    if (!this.shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                        ConfirmDialog permissionDialog = new ConfirmDialog(this.getActivity(), "權限需求", "您必須同意此權限才能提交照片並向客服人員發送問題。");
                        permissionDialog.callback = () -> {
                            QuestionFragment.this.requestPermissions(new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 39967);
                            permissionDialog.dismiss();
                        };
                        permissionDialog.show();
                        return;
                    }

                    if (this.shouldShowRequestPermissionRationale("android.permission.READ_EXTERNAL_STORAGE")) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
                        builder.setMessage("您曾拒絕此權限申請，您需要在手機設置中手動啟用權限。");
                        builder.setNegativeButton("OK", (dialog, which) -> {
                            Intent settingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + QuestionFragment.this.getActivity().getPackageName()));
                            QuestionFragment.this.startActivity(settingsIntent);
                        });
                        builder.setPositiveButton("取消", (dialog, which) -> {
                        });
                        builder.show();
                    }

                    return;
                }

                // Reached only when the permission needed on this API level is already granted.
                this.submitQuestion();
            } else {
                this.submitQuestion();
            }

        } else {
            errMsg = "主旨不得為空";
            Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Ion calls this with the request exception and the response body. A numeric auth of 1 clears
     * the form and drops the attachment list. totalSizeMb and selectedCount are not reset there,
     * so they stay as the last pick left them. A non-numeric auth throws NumberFormatException,
     * which also leads to the error dialog.
     */
    private void showServerReply(Exception e, String result) {
        try {
            JSONObject json = new JSONObject(result);
            // A reply without an auth key throws here, and so does a null result on request
            // failure; both show the error dialog below.
            String auth = json.getString("auth");
            String reply = json.getString("desc");
            // The form and its attachments are cleared only once the question is posted.
            if (Integer.parseInt(auth) == 1) {
                this.titleInput.setText("");
                this.contentInput.setText("");
                this.filenameView.setText(null);
                this.filenameView.setVisibility(View.GONE);
                this.selectedFiles = null;
            }
            // The server's desc text is shown for every parseable reply, accepted or not, and OK
            // runs execute through the callback.
            this.messageDialog = new ConfirmDialog(this.getActivity(), "客服回報", reply);
            this.messageDialog.callback = this;
            this.messageDialog.show();
        } catch (Exception ex) {
            ex.getLocalizedMessage();
            // A screen already left shows nothing.
            if (this.isAdded()) {
                this.messageDialog = new ConfirmDialog(this.getActivity(), "客服回報", "錯誤:送出問題出現錯誤");
                this.messageDialog.callback = this;
                this.messageDialog.show();
            }
        }

    }

    /**
     * Reads Uid, AccID and Token from the Preference store using LoginType to pick the key. Type 4
     * uses the bare key, types 7, 10 and 13 add their number as a suffix, and any other type uses
     * the _0 suffix; for example, LoginType 10 reads Uid_10. A missing key gives an empty string,
     * which is still signed and sent.
     */
    public final void submitQuestion() {
        SharedPreferences preferences = this.getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        int loginType = preferences.getInt("LoginType", 0);
        String uid;
        if (loginType == 4) {
            uid = preferences.getString("Uid", "");
        } else {
            uid = preferences.getString(loginType == 7 ? "Uid_7" : (loginType == 10 ? "Uid_10" : (loginType == 13 ? "Uid_13" : "Uid_0")), "");
        }

        // The store and LoginType are read again for each field; nothing changes them in between,
        // so all three values use the same key suffix.
        preferences = this.getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        loginType = preferences.getInt("LoginType", 0);
        String accID;
        if (loginType == 4) {
            accID = preferences.getString("AccID", "");
        } else {
            accID = preferences.getString(loginType == 7 ? "AccID_7" : (loginType == 10 ? "AccID_10" : (loginType == 13 ? "AccID_13" : "AccID_0")), "");
        }

        preferences = this.getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE);
        loginType = preferences.getInt("LoginType", 0);
        String token;
        if (loginType == 4) {
            token = preferences.getString("Token", "");
        } else {
            token = preferences.getString(loginType == 7 ? "Token_7" : (loginType == 10 ? "Token_10" : (loginType == 13 ? "Token_13" : "Token_0")), "");
        }

        // Seconds since the epoch; for example 12345678 ms becomes 12345. The same value goes into
        // the signature and the timecall field.
        long timecall = System.currentTimeMillis() / 1000L;
        // When the model already starts with the manufacturer (a case-sensitive test), only the
        // model is kept, with its first letter upper-cased. Otherwise the upper-cased
        // manufacturer, a space and the model are joined; manufacturer maker and model M1 give
        // Maker M1.
        String manufacturer = Build.MANUFACTURER;
        String phoneModel = Build.MODEL;
        if (phoneModel.startsWith(manufacturer)) {
            if (phoneModel.length() == 0) {
                phoneModel = "";
            } else {
                char first = phoneModel.charAt(0);
                phoneModel = Character.isUpperCase(first) ? phoneModel : Character.toUpperCase(first) + phoneModel.substring(1);
            }
        } else {
            if (manufacturer != null && manufacturer.length() != 0) {
                char first = manufacturer.charAt(0);
                manufacturer = Character.isUpperCase(first) ? manufacturer : Character.toUpperCase(first) + manufacturer.substring(1);
            } else {
                manufacturer = "";
            }
            phoneModel = manufacturer + " " + phoneModel;
        }

        // URL encoding turns spaces into plus signs, so Maker M1 is sent as Maker+M1. The encoded
        // AccID is used both in the signature and as the AccID field.
        phoneModel = URLEncoder.encode(phoneModel);
        String encodedAccId = URLEncoder.encode(accID);
        // The order is encoded AccID, Uid, the fixed string, timecall, Token; changing the order
        // or any part changes the digest.
        String signSource = encodedAccId + uid + "YOUR_SIGN_SECRET" + timecall + token;

        String sign;
        // Each digest byte is formatted as two upper-case hex digits and the whole string is then
        // lower-cased, giving 32 characters. A byte of -1 becomes FF and then ff. If MD5 cannot be
        // obtained, the sign is sent empty.
        try {
            MessageDigest digester = MessageDigest.getInstance("md5");
            digester.update(signSource.getBytes());
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();

            for (byte b : digest) {
                hexString.append(String.format("%02X", b));
            }

            sign = hexString.toString().toLowerCase();
        } catch (Exception ex) {
            sign = "";
        }

        // Both hosts take the same path; only isTestServer selects between them.
        String url = this.isTestServer ? "https://mmm-ts.service-host.example/auth_sdk/service_new/-1/" : "https://mmm.service-host.example/auth_sdk/service_new/-1/";
        Builders.Any.B request = Ion.with(this.requireActivity()).load("POST", url);
        String accname = "";
        // Each selected path becomes one UploadImg[] file part. The type is image/png for .png and
        // image/jpeg for .jpg; any other ending, including .jpeg or upper-case extensions, gets an
        // empty type.
        if (this.selectedFiles != null) {
            for (int index = 0; index < this.selectedFiles.size(); ++index) {
                String contentType = "";
                if (this.selectedFiles.get(index).endsWith(".png")) {
                    contentType = "image/png";
                } else if (this.selectedFiles.get(index).endsWith(".jpg")) {
                    contentType = "image/jpeg";
                }

                ArrayList<String> arrayList = new ArrayList<>(this.selectedFiles);
                arrayList.toString();

                String fileName = arrayList.get(index);
                request.setMultipartFile("UploadImg[]", contentType, new File(fileName));
                int len = this.selectedFiles.size();
                arrayList = new ArrayList<>(this.selectedFiles);
                arrayList.toString();
                accname = arrayList.get(index);
            }
        }

        // The subject and content are sent as typed, unencoded. asString reads the body as text,
        // and the callback runs showServerReply with the exception or the string.
        request.setLogging("sendPostData", Log.ERROR)
                .setMultipartParameter("AccID", encodedAccId)
                .setMultipartParameter("Uid", uid)
                .setMultipartParameter("Token", token)
                .setMultipartParameter("timecall", String.valueOf(timecall))
                .setMultipartParameter("GameID", this.gameId)
                .setMultipartParameter("ServerID", this.serverId)
                .setMultipartParameter("PhoneModel", phoneModel)
                .setMultipartParameter("SdkNo", sdkNo)
                .setMultipartParameter("Subject", this.titleInput.getText().toString())
                .setMultipartParameter("Content", this.contentInput.getText().toString())
                .setMultipartParameter("sign", sign)
                .setMultipartParameter("Sort", this.sort)
                .asString()
                .setCallback(this::showServerReply);
    }

    /**
     * The ConfirmDialog callback; messageDialog is always assigned just before a dialog with this
     * callback is shown, so it is not null here.
     */
    @Override
    public final void execute() {
        this.messageDialog.dismiss();
    }

    // Copies a content URI into the external cache directory and returns the local file path.
    public static String resolveUriToFile(Context context, Uri uri) {
        File file = null;
        if (uri.getScheme().equals(ContentResolver.SCHEME_FILE)) {
            file = new File(uri.getPath());
        } else if (uri.getScheme().equals(ContentResolver.SCHEME_CONTENT)) {
            ContentResolver contentResolver = context.getContentResolver();
            Cursor returnCursor =
                    contentResolver.query(uri, null, null, null, null);
            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
            if (returnCursor.moveToFirst()) {
                String name = (returnCursor.getString(nameIndex));
                if (name != null) {
                    // Keeping only the last path segment of the display name makes sure the copy
                    // is created inside the cache directory.
                    name = new File(name).getName();
                }

                try {
                    InputStream inputStream = contentResolver.openInputStream(uri);
                    // Math.round((random + 1) * 1000) gives a prefix from 1000 to 2000; a random
                    // value of 0.25 names the copy 1250 followed by the display name. The same
                    // name can still repeat across picks.
                    File cacheFile = new File(context.getExternalCacheDir().getAbsolutePath(), Math.round((Math.random() + 1) * 1000) + name);
                    OutputStream out = new FileOutputStream(cacheFile);
                    FileUtils.copy(inputStream, out);
                    try {
                        out.close();
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    file = cacheFile;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // The cursor is closed whether or not it had a row.
            returnCursor.close();
        }
        // With a scheme other than file or content, a cursor with no row, or a failed copy, file
        // is still null and the image is not attached.
        if (file == null) {
            return null;
        }
        file.getAbsolutePath();
        return file.getAbsolutePath();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Layout and ids are looked up by name in the app's own package. getIdentifier returns 0
        // for a missing name, and inflating layout 0 throws.
        int layout = this.getResources().getIdentifier("questionlayout", "layout", this.requireActivity().getPackageName());
        View view = inflater.inflate(layout, container, false);
        int spinnerId = this.getResources().getIdentifier("questionspinner", "id", this.getActivity().getPackageName());
        int titleId = this.getResources().getIdentifier("edTitle", "id", this.getActivity().getPackageName());
        int contentId = this.getResources().getIdentifier("edContent", "id", this.getActivity().getPackageName());
        int annexId = this.getResources().getIdentifier("annex", "id", this.getActivity().getPackageName());
        int clearId = this.getResources().getIdentifier("clearContent", "id", this.getActivity().getPackageName());
        int sendId = this.getResources().getIdentifier("sendQuestion", "id", this.getActivity().getPackageName());
        int filenameId = this.getResources().getIdentifier("showFilename", "id", this.getActivity().getPackageName());
        int scrollId = this.getResources().getIdentifier("scroll", "id", this.getActivity().getPackageName());
        this.typeSpinner = view.findViewById(spinnerId);
        this.titleInput = view.findViewById(titleId);
        this.contentInput = view.findViewById(contentId);
        this.annexButton = view.findViewById(annexId);
        this.clearButton = view.findViewById(clearId);
        this.sendButton = view.findViewById(sendId);
        this.filenameView = view.findViewById(filenameId);
        this.scrollView = view.findViewById(scrollId);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Full screen applies to the whole host window.
        this.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String[] spinnerItems = new String[]{"其他", "儲值", "活動獎勵", "帳號相關", "遊戲問題", "BUG", "檢舉"};
        // The fragment must be given arguments; the keys differ in case, GAME_ID and server_id,
        // and a missing key gives null.
        this.gameId = getArguments().getString("GAME_ID");
        this.serverId = getArguments().getString("server_id");
        // Version must hold a colon before any underscore. The part before the first underscore is
        // taken, then the part after the first colon, so abc:12_x gives 12. An empty or colon-free
        // value throws ArrayIndexOutOfBoundsException.
        this.sdkNo = this.getActivity().getSharedPreferences("Preference", Context.MODE_PRIVATE).getString("Version", "");
        this.sdkNo = this.sdkNo.split("_")[0];
        this.sdkNo = sdkNo.split(":")[1];

        // One spinner layout serves both the closed item and the dropdown rows, and the first
        // category is selected on start.
        int spinnerLayout = this.getResources().getIdentifier("questionspinner", "layout", this.getActivity().getPackageName());
        ArrayAdapter<String> adapter = new ArrayAdapter(this.getActivity(), spinnerLayout, spinnerItems);
        adapter.setDropDownViewResource(spinnerLayout);
        this.typeSpinner.setAdapter(adapter);
        this.typeSpinner.setSelection(0);
        this.typeSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(this));
        // Returns the form to its start state and scrolls back to the top.
        this.clearButton.setOnClickListener((v) -> {
            this.typeSpinner.setSelection(0);
            this.titleInput.setText(null);
            this.contentInput.setText(null);
            this.filenameView.setText(null);
            this.filenameView.setVisibility(View.GONE);
            this.scrollView.fullScroll(ScrollView.FOCUS_UP);
            // Setting selectedFiles to null makes submitQuestion send no attachments; the size and
            // count of the dropped pick are reset with it.
            if (this.selectedFiles != null) {
                this.selectedFiles.clear();
                this.selectedFiles = null;
            }
            this.totalSizeMb = 0L;
            this.selectedCount = 0;

        });
        // Sending goes through the permission and limit checks, and the annex button opens the
        // image picker.
        this.sendButton.setOnClickListener(this::onSubmitClicked);
        this.annexButton.setOnClickListener(this::openImagePicker);
    }

    /**
     * Handles only request code 1, the chooser opened by openImagePicker for API 33 and below.
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled picks leave the current selection untouched.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 1: // 從相簿選取圖片檔案時
                    this.selectedFiles = new ArrayList();
                    // With more than 4 paths the first pass already fails: the list stays empty
                    // and selectedCount is set to the path count, so a 6-image pick sends nothing,
                    // and the send handler rejects it by count. With 4 or fewer, all are added.
                    Iterator pathIterator = this.extractSelectedPaths(data).iterator();

                    while (pathIterator.hasNext()) {
                        String path = (String) pathIterator.next();
                        if (this.extractSelectedPaths(data).size() <= 4) {
                            this.selectedFiles.add(path);
                        } else {
                            this.selectedCount = this.extractSelectedPaths(data).size();
                            this.filenameView.setText(null);
                            this.filenameView.setVisibility(View.GONE);
                            String errMsg = "選取檔案請勿超過4個";
                            Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // Each result starts the size from zero. Files of 2 MB, 2 MB and 1.5 MB reach
                    // 5.5 MB on the third, which rounds to 6, so the list is emptied and
                    // totalSizeMb stays 6 for the send check.
                    this.totalSizeMb = 0L;
                    long totalBytes = 0L;

                    for (int index = 0; index < this.selectedFiles.size(); ++index) {
                        // The bytes are summed and the total rounded up to whole megabytes, so
                        // the check below trips on any total over 5 MB.
                        totalBytes += new File(this.selectedFiles.get(index)).length();
                        this.totalSizeMb = (totalBytes + 1024L * 1024L - 1) / 1024L / 1024L;
                        if (this.totalSizeMb > 5L) {
                            this.selectedFiles = new ArrayList();
                            this.filenameView.setText(null);
                            this.filenameView.setVisibility(View.GONE);
                            String errMsg = "選取檔案已超過5MB";
                            Toast.makeText(this.getActivity(), errMsg, Toast.LENGTH_LONG).show();
                            break;
                        }
                    }

                    // One file shows its bare name, such as x.png from /a/b/x.png; several files
                    // show one name per line. An emptied list leaves the name view hidden.
                    String names = "";

                    for (int index = 0; index < this.selectedFiles.size(); ++index) {
                        if (this.selectedFiles.size() == 1) {
                            names = this.selectedFiles.get(index).substring(this.selectedFiles.get(index).lastIndexOf("/") + 1);
                        } else {
                            names = names + this.selectedFiles.get(index).substring(this.selectedFiles.get(index).lastIndexOf("/") + 1) + "\n";
                        }
                    }

                    if (!names.equals("")) {
                        this.filenameView.setVisibility(View.VISIBLE);
                        this.filenameView.setText(names);
                    }

                    Objects.toString(this.filenameView);
                    Arrays.toString(this.selectedFiles.toArray());
                    break;
            }
        }
    }

    /**
     * On API 29 each URI is copied into the cache directory and its copy path is returned, and
     * URIs that fail are skipped. On other versions the _data column of each URI is read as a file
     * path. That query must return a cursor, and a null column value is added as it is. Both
     * branches set selectedCount to the number of URIs, not of paths found.
     */
    public final ArrayList<String> extractSelectedPaths(Intent data) {
        String[] paths = new String[]{"_data"};
        // A gallery that returns a single image gives it in getData() with no ClipData; it is
        // read as a ClipData of one item below.
        if (data.getClipData() == null && data.getData() != null) {
            // newRawUri wraps the single URI as a one-item clip with no label.
            data.setClipData(ClipData.newRawUri(null, data.getData()));
        }
        // Only API 29 takes this branch; earlier and later versions read the _data column instead.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q) {
            ArrayList<String> result = new ArrayList<>();
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                ArrayList<Uri> uriList = new ArrayList<>();

                for (int index = 0; index < clipData.getItemCount(); ++index) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    uriList.add(uri);
                    uri.toString();
                    String path = resolveUriToFile(getContext(), uri);
                    if (path != null) {
                        result.add(path);
                    }
                }

                uriList.size();
                // selectedCount is written only when the result carries an image. A result with
                // none yields an empty list and leaves the previous count in place.
                this.selectedCount = uriList.size();
            }

            result.toString();
            return result;
        } else {

            ArrayList<String> result = new ArrayList<>();
            if (data.getClipData() != null) {
                ClipData clipData = data.getClipData();
                ArrayList<Uri> uriList = new ArrayList<>();

                for (int index = 0; index < clipData.getItemCount(); ++index) {
                    Uri uri = clipData.getItemAt(index).getUri();
                    uriList.add(uri);
                    Objects.toString(uri);
                    // The query asks for the _data column alone, and its first row holds the file
                    // path added to the result.
                    Cursor cursor = this.getActivity().getContentResolver().query(uri, paths, null, null, null);
                    cursor.moveToFirst();
                    result.add(cursor.getString(cursor.getColumnIndex(paths[0])));
                    cursor.close();
                }

                uriList.size();
                this.selectedCount = uriList.size();
            }

            result.toString();
            return result;
        }
    }
}
