/*
 * Immutable set of four display strings for one order row, read field by field by
 * OrderListAdapter.getView.
 */
package app.payment;

public final class OrderItem {
    public final String number;
    public final String date;
    public final String amount;
    public final String serverName;

    public OrderItem(String number, String date, String amount, String serverName) {
        super();
        this.number = number;
        this.date = date;
        this.amount = amount;
        this.serverName = serverName;
    }
}
