package app.payment;

/**
 * Holds four strings, fixed at construction.
 */
public final class ItemInfo {
    public final String first;
    public final String second;
    public final String third;
    public final String fourth;

    public ItemInfo(String first, String second, String third, String fourth) {
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }
}
