/*
 * Records the question form's type-spinner choice in the fragment's sort field as the position's
 * decimal text, so position 2 becomes "2".
 */
package app.payment;

import android.view.View;
import android.widget.AdapterView;

public final class SpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

    public final QuestionFragment fragment;

    public SpinnerSelectionListener(QuestionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        this.fragment.typeSpinner.setSelection(position);
        this.fragment.sort = String.valueOf(position);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
