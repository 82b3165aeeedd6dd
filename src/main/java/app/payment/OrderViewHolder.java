/*
 * Holds the number, date, amount and server TextViews of one order row. OrderListAdapter keeps it
 * as the row's tag so it can rebind a recycled row without looking the views up again.
 */
package app.payment;

import android.widget.TextView;

public final class OrderViewHolder {
    public final TextView orderNumber;
    public final TextView orderDate;
    public final TextView orderAmount;
    public final TextView orderServer;

    public OrderViewHolder(TextView orderNumber, TextView orderDate, TextView orderAmount, TextView orderServer) {
        super();
        this.orderNumber = orderNumber;
        this.orderDate = orderDate;
        this.orderAmount = orderAmount;
        this.orderServer = orderServer;
    }
}
