/*
 * Builds a small floating button window over the host activity and the menu panel content it
 * opens. showFloatView measures the screen, inflates the button layout and adds it as a window at
 * the top-left through the WindowManager, with every touch going to touchListener; after five
 * seconds it slides the icon up by half its height. showSettingView inflates the menu content,
 * picks which of four action buttons to show from SharedPreferences flags, and wires each to
 * dismiss popupWindow, hide the float button and start a screen for result. The two share state in
 * fields: the activity as context, one preferences file, layoutParams, the screen size and
 * popupWindow, which this code uses but does not create. Layouts, ids and drawables are all found
 * by name at runtime, so those names must exist in the host package.
 */
package app.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velmerex.softstarsdk.AccountManager;
import com.velmerex.softstarsdk.NewsPage;
import com.velmerex.softstarsdk.OrderRecords;
import com.velmerex.softstarsdk.sdk_service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Timer;

/**
 * The window added by showFloatView holds floatView, an inflated layout, rather than this View;
 * getResources() and getContext() here come from the activity passed to the constructor.
 */
public final class FloatingTouchView extends View {

    public static final int ZERO_INSET = 0;

    /**
     * Created in showFloatView only when the delayed slide is scheduled; otherwise it stays null.
     */
    public Handler handler;
    public ImageView floatIcon = null;
    /**
     * Exists only when the hasMessage preference is true; the animation code checks it for null.
     */
    public BadgeView messageBadge;
    public BadgeView serviceBadge;
    public View floatView, settingView;
    /**
     * Dismissed by dismissPopup and by each menu button before it starts its screen;
     * showSettingView does not create it.
     */
    public PopupWindow popupWindow;
    /**
     * Always the Activity given to the constructor, so casts to Activity below hold.
     */
    public final Context context;
    public final OnServiceCloseListener listener;
    public final SharedPreferences preferences;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;

    public int dragState = 0;
    /**
     * dismissPopup writes these back into layoutParams.x and layoutParams.y when the menu closes.
     */
    public int savedX, savedY; // 上次儲存的位置
    public int halfScreenWidth, halfScreenHeight; // 螢幕寬高的一半
    public int screenWidth, screenHeight; // 螢幕寬,高度
    public int releaseX, releaseY;
    public float touchOffsetX, touchOffsetY;
    public int moveDeltaX, moveDeltaY;
    public int settingLayoutId;
    /**
     * Ids 1 to 4 given by showSettingView to the shown buttons in list order; 0 means that
     * feature's button is not shown.
     */
    public int accountButtonId, orderButtonId, serviceButtonId, fansButtonId;
    /*
    Rotation = 0: 豎屏
    Rotation = 1: 橫屏，螢幕被逆時針旋轉90°與豎屏比較
    Rotation = 2: 反向豎屏，螢幕被逆時針旋轉180°與豎屏比較
    Rotation = 3: 橫屏，螢幕被順時針旋轉90°與豎屏比較
     */
    public int rotation = 0;
    /**
     * Left safe inset in pixels: the cutout's left inset on Android 9 and later, or the status bar
     * height on 7.0 to 8.1 when it is taller than 24dp; written only by hasDisplayCutout.
     */
    public int safeInsetLeft = 0;

    public LinearLayout buttonContainer;
    public TextView versionText;

    public String gameId;
    public String serverId;
    public String characterName;

    public Timer autoHideTimer = null;
    public PopupCheckTask autoHideTask = null;

    /**
     * Both helpers get this view while fields are initialised, before the constructor body assigns
     * context and preferences, so those fields are still null if read from the helpers'
     * constructors.
     */
    public final FloatingDragListener touchListener = new FloatingDragListener(this);
    public final BoxBackgroundHandler popupStateHandler = new BoxBackgroundHandler(this);

    /**
     * Takes an Activity rather than a plain Context because later code casts context and
     * getContext() back to Activity to reach its window and start activities for result.
     */
    public FloatingTouchView(Activity activity, OnServiceCloseListener listener) {
        super(activity);
        this.context = activity;
        this.listener = listener;
        // Every flag and id this class reads (hasMessage, Float_*, GameID, Version, server_id,
        // Chaname) comes from this one private file.
        this.preferences = activity.getSharedPreferences("Preference", Context.MODE_PRIVATE);
    }

    /**
     * Returns whether the screen has a cutout-like inset and stores its size in safeInsetLeft as a
     * side effect; below Android 7.0 it returns false and leaves the field unchanged.
     */
    public final boolean hasDisplayCutout() {
        //Android 7.0以下不適用此功能
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            //Android 9.0以上
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                Window window = ((Activity) getContext()).getWindow();
                View decorView = window.getDecorView();
                // The posted read runs later on the decor view's queue, after this method has
                // returned, so the check below sees the value an earlier call stored; the first
                // call sees the initial 0 and returns false.
                decorView.post(() -> {
                    DisplayCutout displayCutout = decorView.getRootWindowInsets().getDisplayCutout();
                    // Only the left inset is kept; a null cutout resets the field to 0.
                    safeInsetLeft = displayCutout != null ? displayCutout.getSafeInsetLeft() : 0; //水平距離
                });
                return safeInsetLeft > 0;
            } else {
                //7.0~8.1
                int densityHeight = 24;  //dp值
                // Resolves the platform status bar height; if the resource is missing the height
                // stays 0 and the method returns false.
                int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                int statusBarHeight = 0;
                if (resourceId > 0) {
                    statusBarHeight = getResources().getDimensionPixelSize(resourceId); //px值
                }
                // Converts 24dp to pixels: at 320 dpi, 24 × 2 = 48 px, so a status bar taller than
                // 48 px is taken as a sign of a cutout.
                int defaultStatusBarHeightPx = Math.round(densityHeight * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f));
                if (statusBarHeight > defaultStatusBarHeightPx) {
                    // safeInsetLeft then holds the status bar height in pixels, not a measured
                    // cutout width.
                    safeInsetLeft = statusBarHeight; //狀態列高
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Set Float View
     */
    public final void showFloatView() {
        final Display display;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.windowManager = windowManager;
        display = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
        // rotation uses the values 0 to 3 listed in the field comment; below it decides whether
        // the delayed slide runs.
        rotation = display.getRotation();

        Point size = new Point();
        // getRealSize includes the system bar areas, giving the full panel size on API 17 and
        // later; older versions use getSize, which leaves out system decorations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealSize(size);
        } else {
            display.getSize(size);
        }
        // Example: a 1080 × 1920 real size stores 540 and 960 as the halves.
        halfScreenWidth = size.x / 2;
        halfScreenHeight = size.y / 2;
        screenHeight = size.y;
        screenWidth = size.x;

        // A missing layout or id name gives 0 from getIdentifier, and inflating layout 0 throws.
        int floatViewLayoutId = context.getResources().getIdentifier("easy_touch_view", "layout", this.context.getPackageName());
        int floatViewImageId = context.getResources().getIdentifier("easy_touch_view_imageview", "id", this.context.getPackageName());
        // Inflated with no parent, so the window size comes from layoutParams below, not the
        // layout root's own attributes.
        floatView = LayoutInflater.from(this.context).inflate(floatViewLayoutId, null);
        floatIcon = floatView.findViewById(floatViewImageId);

        // The badge is created only when hasMessage is true, always showing the text 1.
        if (preferences.getBoolean("hasMessage", false)) {
            messageBadge = new BadgeView(context, floatIcon, 0);
            messageBadge.setText("1");
            messageBadge.show();
        }

        floatView.setBackgroundColor(Color.TRANSPARENT);
        floatView.setOnTouchListener(touchListener);

        layoutParams = new WindowManager.LayoutParams();
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
        // NOT_TOUCH_MODAL lets touches outside the small button reach the activity below, and
        // NOT_FOCUSABLE keeps key and input focus with the activity.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        layoutParams.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN;
        // With TOP|START gravity, x and y are pixel offsets from the top-left corner.
        layoutParams.gravity = Gravity.TOP | Gravity.START;

        if (hasDisplayCutout()) {
            if ((rotation == 1 || rotation == 3) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                layoutParams.x = safeInsetLeft; // 水平修正值
            } else {
                layoutParams.x = 0;
            }
        } else {
            layoutParams.x = 0;
        }

        if (hasDisplayCutout()) {
            if ((rotation == 0 || rotation == 2) && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                layoutParams.y = safeInsetLeft;
            } else {
                layoutParams.y = 0;
            }
        } else {
            layoutParams.y = 0;
        }
        layoutParams.x = 0;
        layoutParams.y = 0;

        // The side is 100dp divided by 3, doubled on large and extra-large screens and truncated
        // by the int cast: density 3.0 gives 100 px normally and 200 px on a large screen; density
        // 2.625 gives 87.5, stored as 87.
        float density = getResources().getDisplayMetrics().density;
        // Masking keeps only the size bits, so the >= test below also covers
        // SCREENLAYOUT_SIZE_XLARGE.
        int screenSize = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK);

        if (screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
            layoutParams.width = (int) (density * 100 * 2 / 3);
            layoutParams.height = layoutParams.width;

        } else {
            layoutParams.width = (int) (density * 100 / 3);
            layoutParams.height = layoutParams.width;
        }
        // TRANSLUCENT format lets the transparent background show the activity through the window.
        layoutParams.format = PixelFormat.TRANSLUCENT;
        windowManager.addView(floatView, layoutParams);
        if (this.context != null && floatView != null) {
            // Without a cutout the slide always runs; with one it runs only in landscape, rotation
            // 1 or 3. Each hasDisplayCutout() call here repeats the inset check.
            if (!hasDisplayCutout()) {
                handler = new Handler();
                // After 5 s the icon slides up by half its own height over 1 s and, with
                // fillAfter, stays drawn there: a 120 px icon ends 60 px higher. Only the drawing
                // moves; the window and its touch area stay put.
                handler.postDelayed(() -> {
                    Animation getTransAnimation = new TranslateAnimation(0, 0, 0, 0 - (floatIcon.getHeight() / 2));
                    getTransAnimation.setFillAfter(true);
                    getTransAnimation.setDuration(1000L);
                    floatIcon.startAnimation(getTransAnimation);
                    if (messageBadge != null)
                        messageBadge.startAnimation(getTransAnimation);
                }, 5000L);
            } else if (hasDisplayCutout()) {
                if (rotation == 1 || rotation == 3) {
                    handler = new Handler();
                    handler.postDelayed(() -> {
                        Animation getTransAnimation = new TranslateAnimation(0, 0, 0, 0 - (floatIcon.getHeight() / 2));
                        getTransAnimation.setFillAfter(true);
                        getTransAnimation.setDuration(1000L);
                        floatIcon.startAnimation(getTransAnimation);
                        if (messageBadge != null)
                            messageBadge.startAnimation(getTransAnimation);
                    }, 5000L);
                }
            }
        }
    }

    /**
     * set Setting View
     */
    public final void showSettingView() {
        // Builds the menu content into settingView but does not show it; popupWindow must already
        // be set when a button is tapped, since every handler dismisses it. Orientation is read
        // once here, so a rotated screen needs the panel built again to change layout.
        Configuration configuration = getResources().getConfiguration();

        settingLayoutId = this.context.getResources().getIdentifier("show_setting_table", "layout", this.context.getPackageName());
        int buttonContainerId = this.context.getResources().getIdentifier("setting_table", "id", this.context.getPackageName());
        settingView = LayoutInflater.from(this.context).inflate(settingLayoutId, null);
        int backgroundId = this.context.getResources().getIdentifier("bg_p", "drawable", this.context.getPackageName());
        settingView.setBackgroundResource(backgroundId);

        // Immersive sticky flags keep the status and navigation bars hidden while this view is
        // shown and lay it out as if they were absent.
        settingView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        int versionTextId = context.getResources().getIdentifier("show_sdk_version", "id", context.getPackageName());
        versionText = settingView.findViewById(versionTextId);
        // Version defaults to the text null; only the part before the first underscore is shown,
        // so A_B displays as A and a value without an underscore is shown whole.
        String versionName = preferences.getString("Version", "null");
        String[] versionParts = versionName.split("_");
        if (versionText != null) versionText.setText(versionParts[0]);

        int closeButtonId = this.context.getResources().getIdentifier("closeBtn", "id", this.context.getPackageName());
        Button closeButton = settingView.findViewById(closeButtonId);
        // The close button is optional in the layout; dismissPopup also puts the saved position
        // back into layoutParams.
        if (closeButton != null) closeButton.setOnClickListener(v -> dismissPopup());

        int privacyButtonId = context.getResources().getIdentifier("btnPrivacy", "id", context.getPackageName());
        Button privacyButton = settingView.findViewById(privacyButtonId);
        privacyButton.setOnClickListener(new OpenUrlClickListener(this));

        // 哪些按鈕要顯示
        ArrayList<String> list = new ArrayList<>();
        // Each Float_* flag must be the string 1 to enable its button; a missing key defaults to
        // empty and hides it. The add order (account, order, service, fans) fixes each button's
        // place in the row and the id it gets below.
        if (preferences.getString("Float_Acc", "").equals("1")) {
            list.add("show_accountmanager_button");
        }
        if (preferences.getString("Float_Order", "").equals("1")) {
            list.add("show_orderrecords_button");
        }
        if (preferences.getString("Float_Service", "").equals("1")) {
            list.add("show_service_button");
        }
        if (preferences.getString("Float_Fans", "").equals("1")) {
            list.add("show_fanspage_button");
        }
        String[] settingArray = list.toArray(new String[list.size()]);
        buttonContainer = settingView.findViewById(buttonContainerId);
        buttonContainer.setGravity(Gravity.CENTER);
        // Row params with MATCH_PARENT in both directions and weight 1; the margins below are raw
        // pixels except in the 110dp case.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1);

        // Margins are set only for three or four shown buttons; with one or two, or in any other
        // orientation value, they stay 0.
        if (settingArray.length == 4 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParams.setMargins(24, 12, 24, 48); //left,top,right,bottom
        } else if (settingArray.length == 3 && configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // 110dp on each side in landscape with three buttons: at 480 dpi that is 110 × 3 = 330
            // px left and right.
            layoutParams.setMargins(Math.round(110f * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f)), 0, Math.round(110f * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f)), 0);
        } else if (settingArray.length == 4 && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.setMargins(8, 12, 8, 12);
        } else if (settingArray.length == 3 && configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            layoutParams.setMargins(8, 20, 8, 20);
        }
        // 4個按鈕, 只顯示應該顯示的
        for (int i = 0; i < 4; i++) {
            ImageButton imageButton = new ImageButton(context);
            if (settingArray.length > i) {
                imageButton.setId(i + 1);
                if (settingArray[i].equals("show_accountmanager_button"))
                    accountButtonId = imageButton.getId();
                if (settingArray[i].equals("show_orderrecords_button"))
                    orderButtonId = imageButton.getId();
                if (settingArray[i].equals("show_service_button"))
                    serviceButtonId = imageButton.getId();
                if (settingArray[i].equals("show_fanspage_button"))
                    fansButtonId = imageButton.getId();
            } else {
                imageButton.setId(i + 1);
                imageButton.setVisibility(View.GONE);
            }
            buttonContainer.addView(imageButton, layoutParams);
        }
        LinearLayout.LayoutParams layoutParamsIB;
        // Landscape buttons wrap their content with 12dp side margins (36 px at 480 dpi) and no
        // weight; portrait ones share the width by weight 1 with 10 px side and 32 px top and
        // bottom margins.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            layoutParamsIB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParamsIB.setMargins(Math.round(12f * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f)), 0, Math.round(12f * (Resources.getSystem().getDisplayMetrics().densityDpi / 160f)), 0);
        } else {
            layoutParamsIB = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            layoutParamsIB.setMargins(10, 32, 10, 32);
        }
        // Each feature block runs only if the loop gave it an id; the landscape branch uses the
        // drawable name without _p and keeps the button background, while the portrait branch uses
        // the _p drawable on a transparent background with 4 px padding.
        if (accountButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton accountButton = settingView.findViewById(accountButtonId);
                int accountButtonLandResultId = this.context.getResources().getIdentifier("button_accountinformation", "drawable", this.context.getPackageName());
                accountButton.setImageResource(accountButtonLandResultId);
                accountButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                accountButton.setAdjustViewBounds(true);
                accountButton.setPadding(0, 0, 0, 0);
                accountButton.setLayoutParams(layoutParamsIB);
                // A tap closes the menu, hides the float button with INVISIBLE so its window stays
                // added, and opens the account screen with request code 1, which the host activity
                // receives in onActivityResult.
                accountButton.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, AccountManager.class);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            } else {
                ImageButton accountButtonPort = settingView.findViewById(accountButtonId);
                int accountButtonPortResultId = this.context.getResources().getIdentifier("button_accountinformation_p", "drawable", this.context.getPackageName());
                accountButtonPort.setImageResource(accountButtonPortResultId);
                accountButtonPort.setBackgroundColor(Color.TRANSPARENT);
                accountButtonPort.setScaleType(ImageView.ScaleType.CENTER_CROP);
                accountButtonPort.setAdjustViewBounds(true);
                accountButtonPort.setPadding(4, 4, 4, 4);
                accountButtonPort.setLayoutParams(layoutParamsIB);
                accountButtonPort.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, AccountManager.class);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            }
        }
        if (orderButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton orderButton = settingView.findViewById(orderButtonId);
                int orderButtonLandResultId = this.context.getResources().getIdentifier("button_purchasedinformation", "drawable", this.context.getPackageName());
                orderButton.setImageResource(orderButtonLandResultId);
                orderButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                orderButton.setAdjustViewBounds(true);
                orderButton.setPadding(0, 0, 0, 0);
                orderButton.setLayoutParams(layoutParamsIB);
                orderButton.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, OrderRecords.class);
                    // GAME_ID is read from preferences at tap time, not when the panel was built,
                    // so a later change is picked up; a missing key sends an empty string.
                    gameId = preferences.getString("GameID", "");
                    intent.putExtra("GAME_ID", gameId);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            } else {
                ImageButton orderButtonPort = settingView.findViewById(orderButtonId);
                int orderButtonPortResultId = this.context.getResources().getIdentifier("button_purchasedinformation_p", "drawable", this.context.getPackageName());
                orderButtonPort.setImageResource(orderButtonPortResultId);
                orderButtonPort.setBackgroundColor(Color.TRANSPARENT);
                orderButtonPort.setScaleType(ImageView.ScaleType.CENTER_CROP);
                orderButtonPort.setAdjustViewBounds(true);
                orderButtonPort.setPadding(4, 4, 4, 4);
                orderButtonPort.setLayoutParams(layoutParamsIB);
                orderButtonPort.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, OrderRecords.class);
                    gameId = preferences.getString("GameID", "");
                    intent.putExtra("GAME_ID", gameId);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            }
        }
        if (serviceButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton serviceButton = settingView.findViewById(serviceButtonId);
                // BadgeView moves the row's params onto the frame it wraps the button in
                serviceButton.setLayoutParams(layoutParamsIB);
                // The 1 badge is added only when hasMessage is true; serviceBadge otherwise stays
                // null, which the click handler checks before hiding it.
                if (preferences.getBoolean("hasMessage", false)) {
                    serviceBadge = new BadgeView(context, serviceButton, 0);
                    serviceBadge.setText("1");
                    serviceBadge.setBadgeMargin(10);
                    serviceBadge.show();
                }

                int serviceButtonResultId = this.context.getResources().getIdentifier("button_serviceinformation", "drawable", this.context.getPackageName());
                serviceButton.setImageResource(serviceButtonResultId);
                serviceButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                serviceButton.setAdjustViewBounds(true);
                serviceButton.setPadding(0, 0, 0, 0);
                serviceButton.setOnClickListener(v -> {
                    if (serviceBadge != null)
                        serviceBadge.hide();
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    // The service screen also gets server_id and chaname, read at tap time from
                    // the server_id and Chaname keys; missing keys send empty strings.
                    Intent intent = new Intent(context, sdk_service.class);
                    gameId = preferences.getString("GameID", "");
                    serverId = preferences.getString("server_id", "");
                    characterName = preferences.getString("Chaname", "");
                    intent.putExtra("GAME_ID", gameId);
                    intent.putExtra("server_id", serverId);
                    intent.putExtra("chaname", characterName);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            } else {
                ImageButton serviceButtonPort = settingView.findViewById(serviceButtonId);
                // BadgeView moves the row's params onto the frame it wraps the button in
                serviceButtonPort.setLayoutParams(layoutParamsIB);
                if (preferences.getBoolean("hasMessage", false)) {
                    serviceBadge = new BadgeView(context, serviceButtonPort, 0);
                    serviceBadge.setText("1");
                    serviceBadge.setBadgeMargin(10);
                    serviceBadge.show();
                }
                int serviceButtonPortResultId = this.context.getResources().getIdentifier("button_serviceinformation_p", "drawable", this.context.getPackageName());
                serviceButtonPort.setImageResource(serviceButtonPortResultId);
                serviceButtonPort.setBackgroundColor(Color.TRANSPARENT);
                serviceButtonPort.setScaleType(ImageView.ScaleType.CENTER_CROP);
                serviceButtonPort.setAdjustViewBounds(true);
                serviceButtonPort.setPadding(4, 4, 4, 4);
                serviceButtonPort.setOnClickListener(v -> {
                    if (serviceBadge != null)
                        serviceBadge.hide();
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, sdk_service.class);
                    gameId = preferences.getString("GameID", "");
                    serverId = preferences.getString("server_id", "");
                    characterName = preferences.getString("Chaname", "");
                    intent.putExtra("GAME_ID", gameId);
                    intent.putExtra("server_id", serverId);
                    intent.putExtra("chaname", characterName);
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            }
        }
        if (fansButtonId != 0) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                ImageButton fansButton = settingView.findViewById(fansButtonId);
                int fansbuttonLandResultId = context.getResources().getIdentifier("button_fansinformation", "drawable", this.context.getPackageName());
                fansButton.setImageResource(fansbuttonLandResultId);
                fansButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fansButton.setAdjustViewBounds(true);
                fansButton.setPadding(0, 0, 0, 0);
                fansButton.setLayoutParams(layoutParamsIB);
                fansButton.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    // The fans button opens the NewsPage screen and marks the request with the
                    // extra fansflag.
                    Intent intent = new Intent(context, NewsPage.class);
                    gameId = preferences.getString("GameID", "");
                    intent.putExtra("GAME_ID", gameId);
                    intent.putExtra("fansflag", "fansflag");
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            } else {
                ImageButton fansbuttonPort = settingView.findViewById(fansButtonId);
                int fansbuttonPortResultId = this.context.getResources().getIdentifier("button_fansinformation_p", "drawable", this.context.getPackageName());
                fansbuttonPort.setImageResource(fansbuttonPortResultId);
                fansbuttonPort.setBackgroundColor(Color.TRANSPARENT);
                fansbuttonPort.setScaleType(ImageView.ScaleType.CENTER_CROP);
                fansbuttonPort.setAdjustViewBounds(true);
                fansbuttonPort.setPadding(4, 4, 4, 4);
                fansbuttonPort.setLayoutParams(layoutParamsIB);
                fansbuttonPort.setOnClickListener(v -> {
                    popupWindow.dismiss();
                    floatView.setVisibility(View.INVISIBLE);
                    Intent intent = new Intent(context, NewsPage.class);
                    gameId = preferences.getString("GameID", "");
                    intent.putExtra("GAME_ID", gameId);
                    intent.putExtra("fansflag", "fansflag");
                    ((Activity) context).startActivityForResult(intent, 1);
                });
            }
        }
    }

    /**
     * Closes the menu if one exists and copies savedX and savedY into layoutParams; it does not
     * call updateViewLayout, so the window itself does not move here.
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            // 關閉popup
            popupWindow.dismiss();
            layoutParams.x = savedX;
            layoutParams.y = savedY;
        }
    }

    /**
     * The two known game ids map to fixed addresses; any other id, including an empty one, builds
     * a .tw domain from the package name.
     */
    public final String getPrivacyUri() {
        String uri = "";
        String gameId = preferences.getString("GameID", "");
        switch (gameId) {
            case "NBJ":
                uri = "https://game-one.example/privacy";
                break;
            case "NBK":
                uri = "https://game-two.example/privacy";
                break;
            default:
                // 以套件名稱前三段（不足三段時為全部）反向組成網域
                String packageName = context.getPackageName();
                String[] splitPackageName = packageName.split("\\.");
                // Keeps at most the first three package parts: a.b.c.d keeps a, b, c and reverses
                // them to c.b.a, which is then wrapped with the scheme and the .tw/privacy suffix;
                // a one-part name a gives just a.
                List<String> domain = Arrays.asList(Arrays.copyOf(splitPackageName, Math.min(3, splitPackageName.length)));
                // Arrays.asList is backed by the copied array, so reversing in place works and
                // leaves splitPackageName unchanged.
                Collections.reverse(domain);
                uri = "https://" + String.join(".", domain) + ".tw/privacy";
                break;
        }
        return uri;
    }

    /**
     * Reads the platform navigation bar height in pixels and returns 0 when the resource is
     * absent; it does not check whether a navigation bar is shown.
     */
    public final int getNavigationBarHeight() {
        int resourceId = getResources().getIdentifier("navigation_bar_height", "dimen", "android");
        int height = 0;
        if (resourceId > 0) {
            height = getResources().getDimensionPixelSize(resourceId);
        }
        return height;
    }
}
