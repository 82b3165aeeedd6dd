/*
 * Shows a full-screen setting screen with a seek bar and a label. It starts the bar at 65 and
 * makes the layout background partly transparent. It writes the value as progress/max and hands
 * changes to TouchViewSeekBarListener, which receives this activity with its public views.
 */
package com.velmerex.softstarsdk;

import app.payment.TouchViewSeekBarListener;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class TouchViewSetting extends Activity {

    public int textViewId;
    public int seekBarId;
    public int settingLayoutId;
    public LinearLayout layout;
    public SeekBar seekBar;
    public TextView textView;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        settingLayoutId = getResources().getIdentifier("setting", "layout", getPackageName());
        seekBarId = getResources().getIdentifier("seekBar", "id", getPackageName());
        textViewId = getResources().getIdentifier("textView", "id", getPackageName());


        setContentView(settingLayoutId);
        // The root layout is found by the id name setting, which is the same name as the layout
        // resource but of type id.
        layout = findViewById(getResources().getIdentifier("setting", "id", getPackageName()));
        seekBar = findViewById(seekBarId);
        textView = findViewById(textViewId);

        // The progress is set before the label is written, so the label starts at 65/max; for
        // example, it reads 65/100 if the bar's max is 100.
        seekBar.setProgress(65);
        Drawable bg = layout.getBackground();
        // An alpha of 165 out of 255 leaves the background about 65 percent opaque.
        bg.setAlpha(165);
        textView.setText(seekBar.getProgress() + "/" + seekBar.getMax());
        seekBar.setOnSeekBarChangeListener(new TouchViewSeekBarListener(this));
    }
}
