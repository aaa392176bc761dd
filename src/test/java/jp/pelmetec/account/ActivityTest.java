/*
 * Builds an Activity from the saved summary page, turns each item it iterates into its
 * tab-separated line, and checks those lines and the summed total.
 */
package jp.pelmetec.account;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ActivityTest {

    /**
     * Shared with ActivityClientTest, which expects its first two rows.
     */
    static final List<String> ITEMS = Arrays.asList(
        "AmazonEC2\tAmazon Elastic Compute Cloud\tOn-Demand Instances\t2026-11\t720 Hrs\t7.49",
        "AmazonEC2\tAmazon Elastic Compute Cloud\tOn-Demand Instances\t2026-11\t30 GB-Mo\tn/a",
        "AmazonS3\tAmazon Simple Storage Service\t\t2026-11\t1,000 Requests\t0.01");

    @Test
    public void parsesTheChargeRowsOfEachServiceBlockAndSumsTheirPrices() throws Exception {
        Activity activity = Activity.factory(Files.readString(Path.of("stubs/activity-summary.html")));
        List<String> lines = new ArrayList<String>();
        for(ActivityItem item : activity) {
            lines.add(item.toString());
        }
        assertEquals(ITEMS, lines);
        // 7.49 + 0.01 = 7.50, so the "n/a" row must add nothing to the total.
        assertEquals(7.50f, activity.getTotal(), 0.001f);
    }

}
