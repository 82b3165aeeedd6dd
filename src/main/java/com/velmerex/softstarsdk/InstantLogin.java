/*
 * Shows a full-screen card with the uid and recovery id from the launching intent, saves an image
 * of that card to shared storage, and when the login button is pressed broadcasts the guid and
 * token and finishes. onCreate picks one of four layouts from the stored LoginType and fills the
 * two text views. It then either asks for write-storage permission or posts saveScreenshot, so the
 * save runs after layout. Below Q, saveScreenshot writes a JPEG file directly; from Q on it hands
 * off to saveScreenshotToGallery, which inserts the image through MediaStore.
 * onRequestPermissionsResult resumes the save once permission is granted, and back presses are
 * ignored.
 */
package com.velmerex.softstarsdk;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class InstantLogin extends Activity {
    /**
     * Copied from the launching intent's extras in onCreate; uid and recoveryId are displayed,
     * while guid and token are only forwarded in the success broadcast. Each is null when its
     * extra is absent.
     */
    public String uid, recoveryId, guid, token;
    /**
     * Layout resource looked up by name at run time from LoginType rather than through a generated
     * R constant.
     */
    public int layoutId;
    /**
     * Id of the view whose drawing becomes the saved image.
     */
    public int screenshotViewId;
    public TextView uidView, recoveryView;
    public Button loginButton;
    public ConstraintLayout screenshotLayout;
    /**
     * The suffix comes from AnalyticsApplication.packageName, so a receiver must register for
     * exactly this concatenated string to get the login result.
     */
    public static final String loginSuccessAction = ("com.softstarSDK.SDK_LOGIN_SUCCESS_" + AnalyticsApplication.packageName);
    public SharedPreferences preferences;
    /**
     * Holds the latest image drawn from screenshotLayout; replaced on every save.
     */
    public Bitmap screenshotBitmap;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Immersive sticky mode hides both the status and navigation bars; a swipe shows them only
        // briefly.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        Intent intentFromGameActivity = getIntent();
        uid = intentFromGameActivity.getStringExtra("Uid");
        recoveryId = intentFromGameActivity.getStringExtra("RecoveryID");
        guid = intentFromGameActivity.getStringExtra("Guid");
        token = intentFromGameActivity.getStringExtra("Token");
        preferences = getSharedPreferences("Preference", Context.MODE_PRIVATE);
        // LoginType 4, 10 and 13 each get their own layout; any other value, including the default
        // 0 when nothing is stored, uses showuid. For example, LoginType 10 loads showidgoogle.
        if((preferences.getInt("LoginType", 0) == 4)) {
            layoutId = getResources().getIdentifier("showidfb", "layout", getPackageName());
        } else if((preferences.getInt("LoginType", 0) == 10)) {
            layoutId = getResources().getIdentifier("showidgoogle", "layout", getPackageName());
        } else if((preferences.getInt("LoginType", 0) == 13)) {
            layoutId = getResources().getIdentifier("showidsteam", "layout", getPackageName());
        } else {
            layoutId = getResources().getIdentifier("showuid", "layout", getPackageName());
        }
        // Every view is found by resource name, so each of the four layouts must declare the ids
        // screenshot, showUID, showPwd and btnSDKLogin for the lookups below to find them.
        screenshotViewId = getResources().getIdentifier("screenshot", "id", getPackageName());
        setContentView(layoutId);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        // Keeps the window open when the user touches outside it, so the button is the only way
        // out.
        setFinishOnTouchOutside(false);
        int uidViewID = getResources().getIdentifier("showUID", "id", getPackageName());
        int recoveryViewID = getResources().getIdentifier("showPwd", "id", getPackageName());
        int loginButtonID = getResources().getIdentifier("btnSDKLogin", "id", getPackageName());
        uidView = findViewById(uidViewID);
        recoveryView = findViewById(recoveryViewID);
        loginButton = findViewById(loginButtonID);
        screenshotLayout = findViewById(screenshotViewId);
        uidView.setText(uid);
        recoveryView.setText(recoveryId);
        // LoginType is read again at click time to clear the matching first-run flag (no flag for
        // other types). The handler then broadcasts guid and token and closes the card.
        loginButton.setOnClickListener(view -> {
            if((preferences.getInt("LoginType", 0) == 4)) {
                preferences.edit().putBoolean("firstRunFB", false).apply();
            } else if((preferences.getInt("LoginType", 0) == 10)) {
                preferences.edit().putBoolean("firstRunGoogle", false).apply();
            } else if((preferences.getInt("LoginType", 0) == 13)) {
                preferences.edit().putBoolean("firstRunSteam", false).apply();
            }
            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("Guid", guid);
            broadcastIntent.putExtra("Token", token);
            broadcastIntent.setAction(loginSuccessAction);
            // Receivers get the Guid and Token extras exactly as they arrived, null included.
            sendBroadcast(broadcastIntent);
            finish();
        });
        // Permission is only considered when a uid was passed; with a null uid, the save is posted
        // straight away on every version.
        if(uid != null) {
            boolean allow = true;
            // From M up to but not including Q, WRITE_EXTERNAL_STORAGE is a run-time permission.
            // When it is missing, the request is made with code 1 and onCreate returns, so the
            // save starts from onRequestPermissionsResult instead.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                    ActivityCompat.requestPermissions(this, permissions, 1);
                    allow = false;
                }
                if (!allow) {
                    return;
                }
            } else if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(this, permissions, 1);
                return;
            }
        }
        screenshotLayout.post(this::saveScreenshot); // after the first layout, so that the view has its size
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    /**
     * Draws screenshotLayout into a new ARGB bitmap and, below Q, writes it as a JPEG under
     * Pictures/Screenshots on external storage. From Q on, it posts saveScreenshotToGallery
     * instead. It runs from the runnable posted in onCreate and again after permission is granted.
     */
    @SuppressLint("DefaultLocale")
    public final void saveScreenshot() {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (screenshotLayout.getWidth()!=0) { // fall back to the last stored size when the layout has no width yet
                screenshotBitmap = Bitmap.createBitmap(screenshotLayout.getWidth(), screenshotLayout.getHeight(), Bitmap.Config.ARGB_8888);
                // The measured size is stored so that a later call made before layout can reuse
                // it; with nothing stored, the fallback bitmap is 1 by 1 pixel.
                preferences.edit().putInt("layoutWidth", screenshotLayout.getWidth()).apply();
                preferences.edit().putInt("layoutHeight", screenshotLayout.getHeight()).apply();
            } else {
                screenshotBitmap = Bitmap.createBitmap(preferences.getInt("layoutWidth", 1), preferences.getInt("layoutHeight", 1), Bitmap.Config.ARGB_8888);
            }
            Canvas c = new Canvas(screenshotBitmap);
            // Lays the view out again at the origin with its current size, so drawing starts at
            // the bitmap's top-left corner.
            screenshotLayout.layout(0, 0, screenshotLayout.getWidth(), screenshotLayout.getHeight());
            screenshotLayout.draw(c);
            String folder_main = "Screenshots";
            // The pattern gives day-month-year, hour and minute only. Two saves in the same minute
            // therefore get the same name, and the second overwrites the first.
            String timestamp = (new SimpleDateFormat("dd-MM-yy_HH_mm")).format(new Date());
            String root = Environment.getExternalStorageDirectory().toString();
            String folder_sub = root + File.separator + Environment.DIRECTORY_PICTURES + "/" + folder_main;
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = null;
            try {
                // The app's own label goes into the file name; if the lookup fails, the literal
                // Unknown is used instead.
                applicationInfo = packageManager.getApplicationInfo(this.getApplicationInfo().packageName, 0);
            } catch (final PackageManager.NameNotFoundException e) {}
            final String appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
            // saveAs begins with a slash; File(parent, child) still joins it as a child, giving
            // Pictures/Screenshots/screenshot-<label>-<timestamp>.jpg under the storage root.
            String saveAs = "/screenshot-" + appName + "-" + timestamp + ".jpg";
            File folder = new File(folder_sub);
            boolean success = true;
            // mkdir creates only the last folder, so success is false when Pictures itself is
            // missing or not writable. The else branch then targets a Screenshots folder directly
            // under the storage root.
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            if (success) {
                File savePath = new File(folder_sub, saveAs);
                try{
                    FileOutputStream fos = new FileOutputStream(savePath);
                    screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    // The confirmation toast is shown only after the stream has been flushed and
                    // closed.
                    Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    // A path that cannot be opened shows the access-error toast; other IO errors
                    // produce no message.
                    Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                } catch (Exception e) {
                }
            } else {
                folder_main = "Screenshots";
                // This fallback folder is not created here; if it is absent, opening the stream
                // throws FileNotFoundException and the access-error toast appears.
                folder_sub = Environment.getExternalStorageDirectory() + File.separator + folder_main;
                File savePath = new File(folder_sub, saveAs);
                try{
                    FileOutputStream fos = new FileOutputStream(savePath);
                    screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    fos.flush();
                    fos.close();
                    Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
                } catch (FileNotFoundException e) {
                    Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
                } catch (IOException e) {
                } catch (Exception e) {
                }
            }
        } else {
            // From Q, the work is posted to the view's queue once more rather than called
            // directly.
            screenshotLayout.post(this::saveScreenshotToGallery);
        }
    }

    /**
     * Path for Q and later: draws the view into a bitmap and stores it through MediaStore as a
     * JPEG in DCIM, which is why onCreate requests no permission on these versions.
     */
    private void saveScreenshotToGallery() {
        if (screenshotLayout.getWidth()!=0) { // fall back to the last stored size when the layout has no width yet
            screenshotBitmap = Bitmap.createBitmap(screenshotLayout.getWidth(), screenshotLayout.getHeight(), Bitmap.Config.ARGB_8888);
            preferences.edit().putInt("layoutWidth", screenshotLayout.getWidth()).apply();
            preferences.edit().putInt("layoutHeight", screenshotLayout.getHeight()).apply();
        } else {
            screenshotBitmap = Bitmap.createBitmap(preferences.getInt("layoutWidth", 1), preferences.getInt("layoutHeight", 1), Bitmap.Config.ARGB_8888);
        }
        screenshotBitmap = Bitmap.createBitmap(screenshotLayout.getWidth(), screenshotLayout.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(screenshotBitmap);
        screenshotLayout.layout(0, 0, screenshotLayout.getWidth(), screenshotLayout.getHeight());
        screenshotLayout.draw(c);
        ContentResolver resolver = this.getApplicationContext().getContentResolver();
        OutputStream fos;
        String timestamp = (new SimpleDateFormat("dd-MM-yy_HH_mm")).format(new Date());
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo = null;
        try {
            applicationInfo = packageManager.getApplicationInfo(this.getApplicationInfo().packageName, 0);
        } catch (final PackageManager.NameNotFoundException e) {}
        final String appName = (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Unknown");
        String saveAs = "/screenshot-" + appName + "-" + timestamp + ".jpg";
        ContentValues contentValues = new ContentValues();
        // The display name reuses saveAs, leading slash included.
        contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, saveAs);
        contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is a Q-and-later column; it places the entry under the shared DCIM folder.
        contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
        // insert returns null when the row cannot be created; nothing is then written and no toast
        // is shown.
        Uri imageUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
        if (imageUri != null) {
            try {
                fos = resolver.openOutputStream(imageUri);
                // openOutputStream can return null, in which case the image is skipped silently.
                if(fos != null) {
                    screenshotBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                    Toast.makeText(this, "帳號、密碼截圖已存至您的相簿", Toast.LENGTH_SHORT).show();
                    fos.close();
                }
            }catch (final Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Left empty so the back key does nothing; within this class, only the login button calls
     * finish.
     */
    @Override
    public final void onBackPressed() {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 matches both requests made in onCreate. A grant at index 0 retries
        // saveScreenshot, which below Q writes the file directly. A denial or an empty result
        // array shows the access-error toast instead.
        if(requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveScreenshot();
            } else {
                Toast.makeText(this, "相簿存取權限錯誤\n截圖未能正確存至您的相簿", Toast.LENGTH_SHORT).show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
