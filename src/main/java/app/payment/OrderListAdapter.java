/*
 * ListView adapter over OrderItem rows. getView inflates the "orderlist_item" layout by resource
 * name only when no recycled view is passed in. It caches the row's four TextViews in an
 * OrderViewHolder kept as the view's tag. On every call it rewrites all four texts, in black, from
 * the item at that position.
 */
package app.payment;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public final class OrderListAdapter extends BaseAdapter {
    /**
     * Holds the very list passed to the constructor, so later changes to it show up the next time
     * rows are bound.
     */
    public final List<OrderItem> orders;
    public final Context context;
    public final LayoutInflater inflater;

    @Override
    public final int getCount() {
        return orders.size();
    }

    @Override
    public final Object getItem(int position) {
        return orders.get(position);
    }

    @Override
    public final long getItemId(int position) {
        // Returns the first index holding the same object, so for a list [a, b, a] position 2 gets
        // the id 0.
        return orders.indexOf(orders.get(position));
    }

    @Override
    public final View getView(int position, View view, ViewGroup container) {
        OrderViewHolder holder;
        // Recycled views already carry a holder, so the identifier lookups and findViewById calls
        // run only when a row is first inflated.
        if (view == null) {
            int orderListItemID = this.context.getResources().getIdentifier("orderlist_item", "layout", this.context.getPackageName());
            view = inflater.inflate(orderListItemID, null);
            int number_id = this.context.getResources().getIdentifier("orderNumber", "id", this.context.getPackageName());
            int date_id = this.context.getResources().getIdentifier("orderDate", "id", this.context.getPackageName());
            int amount_id = this.context.getResources().getIdentifier("orderAmount", "id", this.context.getPackageName());
            int server_id = this.context.getResources().getIdentifier("orderServername", "id", this.context.getPackageName());
            holder = new OrderViewHolder(
                    view.findViewById(number_id),
                    view.findViewById(date_id),
                    view.findViewById(amount_id),
                    view.findViewById(server_id)
            );
            view.setTag(holder);
        }
        else {
            holder = (OrderViewHolder) view.getTag();
        }

        // Text and colour are set on every bind because a recycled row still shows the previous
        // item's values.
        holder.orderNumber.setText(orders.get(position).number);
        holder.orderNumber.setTextColor(Color.BLACK);
        holder.orderDate.setText(orders.get(position).date);
        holder.orderDate.setTextColor(Color.BLACK);
        holder.orderAmount.setText(orders.get(position).amount);
        holder.orderAmount.setTextColor(Color.BLACK);
        holder.orderServer.setText(orders.get(position).serverName);
        holder.orderServer.setTextColor(Color.BLACK);

        return view;
    }

    public OrderListAdapter(Context context, ArrayList orders) {
        super();
        this.inflater = LayoutInflater.from(context);
        this.orders = orders;
        this.context = context;
    }
}
