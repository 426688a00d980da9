/*
 * Checks Sorter, a DataItem comparator chosen by a key name, on items that set only country,
 * score, ping and speed.
 */
package com.open.applis11;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Sorter's keys, its fallback for text that is no number, and its tie-break. */
public class SorterTest {

    private static DataItem item(String country, String score, String ping, String speed) {
        DataItem item = new DataItem();
        item.setCountryLong(country);
        item.setScore(score);
        item.setPing(ping);
        // Speed is held as the item's quality.
        item.setQuality(speed);
        return item;
    }

    @Test
    public void keysIgnoreCaseAndTextThatIsNoNumberCountsAsMinusOne() {
        DataItem numbers = item("Japan", "5", "5", "5");
        DataItem text = item("Japan", "-", null, "fast");
        // Keys ignore case, and "-", null and "fast" each count as -1 against 5, so ping sorts low
        // first while speed and score sort high first.
        assertTrue(new Sorter("SortByPing").compare(text, numbers) < 0);
        assertTrue(new Sorter("sortbyspeed").compare(text, numbers) > 0);
        assertTrue(new Sorter("sortbyscore").compare(text, numbers) > 0);
        // An unknown key treats every pair as equal.
        assertEquals(0, new Sorter("unknown").compare(text, numbers));
    }

    @Test
    public void countriesCompareIgnoringCaseThenByCase() {
        assertTrue(new Sorter("sortbycountry").compare(item("japan", null, null, null), item("Korea", null, null, null)) < 0);
        // The two are equal ignoring case, so case breaks the tie with upper case first.
        assertTrue(new Sorter("sortbycountry").compare(item("US", null, null, null), item("us", null, null, null)) < 0);
    }
}
