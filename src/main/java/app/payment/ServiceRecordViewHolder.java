/*
 * Holds the four text views of one service record row and forwards taps on the whole row to the
 * adapter's listener. The views are found by resource name through the adapter's context, and the
 * adapter's listener is read at tap time, so it can be set after rows exist.
 */
package app.payment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class ServiceRecordViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public final TextView dateView;
    public final TextView sortView;
    public final TextView subjectView;
    public final TextView statusView;
    public final ServiceListAdapter adapter;

    @Override
    public final void onClick(View v) {
        // With no listener set, taps do nothing; getAdapterPosition gives RecyclerView.NO_POSITION
        // (-1) when the holder's position is not currently known.
        if (adapter.listener != null) adapter.listener.onItemClick(v, this.getAdapterPosition());
    }

    public ServiceRecordViewHolder(ServiceListAdapter adapter, View view) {
        super(view);
        this.adapter = adapter;
        // Ids are resolved by name in the host package; getIdentifier returns 0 for a missing
        // name.
        int serviceDate = adapter.context.getResources().getIdentifier("serviceDate", "id", adapter.context.getPackageName());
        int serviceSort = adapter.context.getResources().getIdentifier("serviceSort", "id", adapter.context.getPackageName());
        int serviceSubject = adapter.context.getResources().getIdentifier("serviceSubject", "id", adapter.context.getPackageName());
        int serviceStatus = adapter.context.getResources().getIdentifier("serviceStatus", "id", adapter.context.getPackageName());
        dateView = view.findViewById(serviceDate);
        sortView = view.findViewById(serviceSort);
        subjectView = view.findViewById(serviceSubject);
        statusView = view.findViewById(serviceStatus);
        // The entire row view is the click target, with this holder as its listener.
        view.setOnClickListener(this);

    }
}
