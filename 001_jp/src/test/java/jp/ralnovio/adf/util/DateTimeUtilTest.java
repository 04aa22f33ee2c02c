/*
 * Checks DateTimeUtil parsing and formatting with explicit time zones, null results for bad input,
 * calendar arithmetic and day comparison.
 */
package jp.ralnovio.adf.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class DateTimeUtilTest {

    @Test
    public void parsesAndFormatsInTheGivenTimeZone() {
        Date date = DateTimeUtil.toDate("2020-02-29 23:30:00", "UTC", "yyyy-MM-dd HH:mm:ss");
        // 2020-02-29 23:30 UTC is 1583019000000 ms; Tokyo is nine hours ahead, so the same instant
        // falls on 1 March at 08:30, crossing both a leap day and a month end.
        assertEquals(1583019000000L, date.getTime());
        assertEquals("2020-03-01 08:30:00", DateTimeUtil.toStringInTimeZone(date, "yyyy-MM-dd HH:mm:ss", "Asia/Tokyo"));
        assertEquals("2020-02-29 23:30:00,GMT", DateTimeUtil.toStringForCmsGMT(date));
        // The server's ISO form and the CMS form read back to the same instant
        assertEquals(date, DateTimeUtil.toDate("2020-02-29T23:30:00Z", "UTC", "yyyy-MM-dd'T'HH:mm:ss'Z'"));
    }

    @Test
    public void nullAndUnparsableValuesGiveNull() {
        // Null input and an impossible month of 13 both give null rather than an exception.
        assertNull(DateTimeUtil.toDate(null, "yyyy-MM-dd"));
        assertNull(DateTimeUtil.toDate("2020/13/45", "yyyy/MM/dd"));
        assertNull(DateTimeUtil.toString(null, "yyyy-MM-dd"));
    }

    @Test
    public void addsUnitsAndComparesDays() {
        Date start = DateTimeUtil.toDate("2021-01-31 10:00:00", "yyyy-MM-dd HH:mm:ss");
        // Adding one month to 31 January lands on 28 February, since 2021 has no 29th.
        assertEquals("2021-02-28 10:00:00", DateTimeUtil.toString(DateTimeUtil.add(start, DateTimeUtil.DateUnit.Month, 1), "yyyy-MM-dd HH:mm:ss"));
        assertEquals("2021-01-30 10:00:00", DateTimeUtil.toString(DateTimeUtil.add(start, DateTimeUtil.DateUnit.Day, -1), "yyyy-MM-dd HH:mm:ss"));
        // Reducing to the yyyyMMdd pattern drops the time of day, leaving midnight of the same
        // date.
        assertEquals("2021-01-31 00:00:00", DateTimeUtil.toString(DateTimeUtil.formatDate(start, "yyyyMMdd"), "yyyy-MM-dd HH:mm:ss"));
        Date later = DateTimeUtil.add(start, DateTimeUtil.DateUnit.Minute, 60);
        // One hour later on the same day is not "before", while the next day is, so the comparison
        // is by calendar day.
        assertFalse(DateTimeUtil.isDateBefore(start, later));
        assertTrue(DateTimeUtil.isDateBefore(start, DateTimeUtil.add(start, DateTimeUtil.DateUnit.Day, 1)));
        assertEquals("20210131100000", DateTimeUtil.toString_yyyyMMddHHmmss_none(start));
    }
}
