/*
 * On each spinner selection, sets the text of the adapter view's first child to a fixed colour,
 * applies the position to the page's spinner, and shows the memo stored at that position in the
 * page's content view; losing the selection changes nothing.
 */
package app.payment;

import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velmerex.softstarsdk.RewardPage;

public final class RewardItemSelectedListener implements AdapterView.OnItemSelectedListener {
    public final RewardPage page;

    public RewardItemSelectedListener(RewardPage page) {
        this.page = page;
    }

    @Override
    public final void onItemSelected(AdapterView<?> adapterView, View selectedView, int position, long id) {
        ((TextView) adapterView.getChildAt(0)).setTextColor(Color.parseColor("#3c8cac"));
        page.spinner.setSelection(position);
        page.contentView.setText((CharSequence)page.memos.get(position));
    }

    @Override
    public final void onNothingSelected(AdapterView<?> parent) {
    }
}
