/*
 * Callback for a tapped list row, given the view and its adapter position.
 */
package app.payment;

import android.view.View;

public interface OnItemClickListener {
    void onItemClick(View view, int position);
}
