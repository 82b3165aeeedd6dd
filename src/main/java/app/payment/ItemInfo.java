package app.payment;

/**
 * One row of the customer-service history: date, sort, subject and status, fixed at construction.
 */
public final class ItemInfo {
    public final String date;
    public final String sort;
    public final String subject;
    public final String status;

    public ItemInfo(String date, String sort, String subject, String status) {
        this.date = date;
        this.sort = sort;
        this.subject = subject;
        this.status = status;
    }
}
