/*
 * Turns the HTML of an account activity page into a list of charge items and exposes that list
 * through the List interface by forwarding every list call to an internal ArrayList. factory
 * passes the page text to parse, which walks the table rows with a regular expression. Header rows
 * set a current service and category, which are carried onto the data rows that follow under the
 * same id prefix. Each usable data row becomes an item through put. getTotal sums the parsable
 * prices, and main signs in through ActivityClient and prints the items, optionally filtered.
 */
package jp.pelmetec.account;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds the items in page order, because parse appends rows in the order the matcher finds them.
 */
public class Activity implements List<ActivityItem> {

    /**
     * Backing store for every list method below; it is created empty by the private constructor,
     * so instances come only from factory.
     */
    private ArrayList<ActivityItem> activities;

    /**
     * Needs at least a mail address and a password, otherwise it does nothing. An optional third
     * argument is treated as a regular expression, and only items whose text contains a match are
     * printed. Exits with status 1 when the activity could not be read.
     */
    public static void main(String[] args) {
        if(2 <= args.length) {
            ActivityClient client = new ActivityClient(new MailPassAWSCredentials(args[0], args[1]));
            Activity activity = client.get();
            if(activity == null) {
                System.err.println("Sign-in or reading the activity page failed");
                System.exit(1);
            }
            Iterator<ActivityItem> items = activity.iterator();
            while(items.hasNext()) {
                ActivityItem item = items.next();
                if(3 <= args.length) {
                    // The third argument is inserted raw into the pattern, so regex metacharacters
                    // in it act as regex syntax rather than literal text.
                    if(item.toString().matches(".*?"+args[2]+".*")) {
                        System.out.println(item.toString());
                    }
                } else {
                    System.out.println(item.toString());
                }
            }
        }
    }

    public static Activity factory(CharSequence src) {
        return parse(src);
    }

    private static Activity parse(CharSequence src) {
        // Group 1 is the whole row, group 2 the id prefix before twelve digits and "item", and
        // group 3 the row's inner HTML; for an id of "ec2" followed by twelve digits and "item",
        // group 2 is "ec2".
        Pattern activitySummaryPattern = Pattern.compile("(<tr[^>]*?id=\"([^0-9]+?.?)[0-9]{12}item.*?\".*?>(.*?)</tr>)");
        Matcher match = activitySummaryPattern.matcher(src);
        Activity activity = new Activity();

        // These values persist across matches, so a service or category header row applies to
        // every later data row until the prefix changes.
        String preId = "";
        String kind = "";
        String service = "";
        String category = "";
        while(match.find()) {
            String rowHtml = match.group(1);
            // Starting a new id prefix clears service and category, so headers from the previous
            // group never leak onto the next group's rows.
            if(!preId.equals(match.group(2))) {
                service = "";
                category = "";
            }
            preId = match.group(2).trim();

            String rowBody = match.group(3).trim();
            // A row with a five-column span is a service header, and its first cell's content
            // becomes the current service.
            if(rowBody.matches(".*?colspan=\"5\".*?")) { /* service name */
                service = rowBody.replaceAll(".*?<td.*?>(.*?)</td>.*?", "$1").trim();
            } else if(rowBody.matches(".*?colspan=\"4\".*?")) { /* charge kind */
                // A row with a four-column span is a charge-kind header, and its text with all
                // tags stripped becomes the current category.
                category = rowBody.replaceAll("<.*?>", "").trim();
            } else if(rowBody.matches(".*?(bgyel|bggrey).*?")) {
                /* passing by unusual line */
            } else { /* below 3 lines are charge event data */
                // Strips cell openers, tabs and &nbsp; so the remaining text splits into one value
                // per closing tag.
                rowBody = rowBody.replaceAll("(<td.*?>|\t|&nbsp;)", "");
                // split drops trailing empty strings, so "a</td>b</td>c</td>d</td>e</td>" yields
                // exactly five values.
                String[] values = rowBody.split("</td>");
                // Rows with any other cell count are skipped; of five cells, the first two are
                // dropped and cells 2, 3 and 4 become month, time and price.
                if(values.length == 5)
                    activity.put(preId, service, category, values[2].trim(), values[3].trim(), values[4].trim(), rowHtml);
            }
        }
        return activity;
    }

    private Activity() {
        this.activities = new ArrayList<ActivityItem>();
    }

    /**
     * Prices that Float.parseFloat rejects, such as "1,234.00" or a value with a currency sign,
     * add nothing; an empty list totals 0.0.
     */
    public float getTotal() {
        float total = 0.0f;
        for(ActivityItem item : this.activities) {
            try {
                float fee = Float.parseFloat(item.getPrice());
                total += fee;
            } catch (NumberFormatException e) {
            }
        }
        return total;
    }

    /**
     * The service name parsed from the page arrives here as specification; the arguments keep
     * ActivityItem's constructor order.
     */
    public void put(String id, String specification, String category, String month, String time, String price, String src) {
        this.activities.add(new ActivityItem(id, specification, category, month, time, price, src));
    }

    ///////////////////
    // list forwards //
    ///////////////////
    public boolean add(ActivityItem e) {
        // This and every method below delegate directly to the backing list, so they follow
        // ArrayList's behaviour and exceptions.
        return this.activities.add(e);
    }

    public void add(int index, ActivityItem element) {
        this.activities.add(index, element);
    }

    public boolean addAll(Collection<? extends ActivityItem> c) {
        return this.activities.addAll(c);
    }

    public boolean addAll(int index, Collection<? extends ActivityItem> c) {
        return this.activities.addAll(index, c);
    }

    public void clear() {
        this.activities.clear();
    }

    /**
     * Returns a shallow ArrayList copy rather than an Activity.
     */
    public Object clone() {
        return this.activities.clone();
    }

    public boolean contains(Object o) {
        return this.activities.contains(o);
    }

    public boolean containsAll(Collection<?> c) {
        return this.activities.containsAll(c);
    }

    public void ensureCapacity(int minCapacity) {
        this.activities.ensureCapacity(minCapacity);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the backing list with o, so the result is true for any List holding equal items
        // in the same order.
        return this.activities.equals(o);
    }

    public ActivityItem get(int index) {
        return this.activities.get(index);
    }

    @Override
    public int hashCode() {
        return this.activities.hashCode();
    }

    public int indexOf(Object o) {
        return this.activities.indexOf(o);
    }

    public boolean isEmpty() {
        return this.activities.isEmpty();
    }

    public Iterator<ActivityItem> iterator() {
        return this.activities.iterator();
    }

    public int lastIndexOf(Object o) {
        return this.activities.lastIndexOf(o);
    }

    public ListIterator<ActivityItem> listIterator() {
        return this.activities.listIterator();
    }

    public ListIterator<ActivityItem> listIterator(int index) {
        return this.activities.listIterator(index);
    }

    public ActivityItem remove(int index) {
        return this.activities.remove(index);
    }

    public boolean remove(Object o) {
        return this.activities.remove(o);
    }

    public boolean removeAll(Collection<?> c) {
        return this.activities.removeAll(c);
    }

    public boolean retainAll(Collection<?> c) {
        return this.activities.retainAll(c);
    }

    public ActivityItem set(int index, ActivityItem element) {
        return this.activities.set(index, element);
    }

    public int size() {
        return this.activities.size();
    }

    public List<ActivityItem> subList(int fromIndex, int toIndex) {
        // The returned view is backed by the internal list, so changes through it alter this
        // Activity.
        return this.activities.subList(fromIndex, toIndex);
    }

    public Object[] toArray() {
        return this.activities.toArray();
    }

    public <T> T[] toArray(T[] a) {
        return this.activities.toArray(a);
    }

    @Override
    public String toString() {
        return this.activities.toString();
    }

    public void trimToSize() {
        this.activities.trimToSize();
    }

}
