/*
 * Binds a list of service records to RecyclerView rows. Each row shows the record's date, sort,
 * subject and a status label coloured by state. Rows are inflated from a layout found by name.
 * clearItems empties the shared list in place and tells the view which rows were removed.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public final class ServiceListAdapter extends RecyclerView.Adapter {

    public OnItemClickListener listener;
    public final LayoutInflater layoutInflater;
    /**
     * Held by reference and cast to ItemInfo for each row. clearItems changes this same list
     * object, so the caller's list empties too.
     */
    public final List list;
    public final Context context;

    public ServiceListAdapter(Context context, List list) {
        this.layoutInflater = LayoutInflater.from(context);
        this.list = list;
        this.context = context;
    }

    @Override
    public final int getItemCount() {
        return list.size();
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServiceRecordViewHolder viewHolder = ((ServiceRecordViewHolder) holder);
        viewHolder.dateView.setText(((ItemInfo) list.get(position)).date);
        viewHolder.dateView.setTextColor(Color.BLACK);
        viewHolder.sortView.setText(((ItemInfo) list.get(position)).sort);
        viewHolder.sortView.setTextColor(Color.BLACK);
        viewHolder.subjectView.setText(((ItemInfo) list.get(position)).subject);
        viewHolder.subjectView.setTextColor(Color.BLACK);
        // Statuses "0", "1" and "2" each get their own label, in orange, black and green text. Any
        // other value sets nothing, so the status view keeps whatever the reused holder last
        // showed.
        switch (((ItemInfo) list.get(position)).status) {
            case "0":
                viewHolder.statusView.setText("待回覆");
                viewHolder.statusView.setTextColor(Color.parseColor("#e05f0a"));
                break;
            case "1":
                viewHolder.statusView.setText("已結案");
                viewHolder.statusView.setTextColor(Color.BLACK);
                break;
            case "2":
                viewHolder.statusView.setText("已回覆");
                viewHolder.statusView.setTextColor(Color.parseColor("#00d38e"));
                break;
        }


    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int viewId = context.getResources().getIdentifier("servicelist_item", "layout", context.getPackageName());
        View view = layoutInflater.inflate(viewId, parent, false);

        return new ServiceRecordViewHolder(this, view);
    }

    public final void clearItems() {
        // The size is read before clearing because it is needed to report the removed range. An
        // empty list sends no notification.
        int size = list.size();
        if (size > 0) {
            list.subList(0, size).clear();
            notifyItemRangeRemoved(0, size);
        }
    }
}
