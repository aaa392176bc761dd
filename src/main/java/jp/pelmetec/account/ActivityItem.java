package jp.pelmetec.account;

/**
 * One billing row of the activity summary. src keeps the raw row HTML and is left out of
 * toString().
 */
public class ActivityItem {

    private String id;
    private String specification;
    private String category;
    private String month;
    private String time;
    private String price;
    private String src;

    public ActivityItem(String id, String specification, String category, String month, String time, String price, String src) {
        this.id = id;
        this.specification = specification;
        this.category = category;
        this.month = month;
        this.time = time;
        this.price = price;
        this.src = src;
    }

    public String getPrice() {
        return this.price;
    }

    /**
     * The item's fields but src, in constructor order, on one line separated by tabs.
     */
    @Override
    public String toString() {
        return String.join("\t", this.id, this.specification, this.category, this.month, this.time, this.price);
    }

}
