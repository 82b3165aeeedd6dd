/*
 * Mirrors a seek bar in a progress/max label and turns its progress into the background alpha of
 * the touch view setting's layout.
 */
package app.payment;

import android.widget.SeekBar;

import com.velmerex.softstarsdk.TouchViewSetting;

public final class TouchViewSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    public final TouchViewSetting setting;

    public TouchViewSeekBarListener(TouchViewSetting setting) {
        this.setting = setting;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        setting.textView.setText(progress + "/" + seekBar.getMax());
        // Progress maps from 0-100 onto 0-255, so 50 gives 127. There is a floor of 25, so
        // progress 0 to 9 all give 25 and the background never becomes fully see-through.
        int alpha = progress * 255 / 100;
        setting.layout.getBackground().setAlpha(alpha < 25 ? 25 : alpha);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        setting.textView.setText(seekBar.getProgress() + "/" + seekBar.getMax());
    }
}
