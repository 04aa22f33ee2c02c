/*
 * Converts between Date and strings through a new strict SimpleDateFormat per call, in the device
 * zone unless a zone ID is given, and adds calendar units, truncates dates to a pattern and checks
 * the device clock. Null inputs and unparsable strings come back as null rather than as
 * exceptions.
 */
package jp.ralnovio.adf.util;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * 日付・時刻の変換と計算を行うユーティリティです。
 * パターンは SimpleDateFormat の書式で、タイムゾーンを指定しない場合は端末のタイムゾーンを使います。
 */
public class DateTimeUtil {

    /**
     * これより前の年を端末時計の異常（未設定・リセット）とみなします。
     */
    private static final int MinNormalYear = 2015;

    /**
     * add で加算する単位です。
     */
    public enum DateUnit {
        /**
         * Each unit maps to the Calendar field that add changes; Calendar.add carries overflow
         * into larger fields, so adding days can move into the next month.
         */
        Second(Calendar.SECOND),
        Minute(Calendar.MINUTE),
        Day(Calendar.DAY_OF_MONTH),
        Month(Calendar.MONTH);

        private final int calendarField;

        private DateUnit(int calendarField) {
            this.calendarField = calendarField;
        }
    }

    /**
     * A new formatter per call, since SimpleDateFormat is not thread-safe; Locale.US keeps digits
     * and month names fixed whatever the device language, and non-lenient parsing rejects values
     * such as month 13 instead of rolling them over.
     */
    private static SimpleDateFormat createFormat(String pattern, String timeZoneId) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setLenient(false);
        // A null zone ID keeps the device zone; an unknown ID is turned into GMT by
        // TimeZone.getTimeZone.
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format;
    }

    /**
     * 文字列を端末のタイムゾーンの日時として解析します。null や解析できない文字列は null を返します。
     */
    public static Date toDate(String value, String pattern) {
        return toDate(value, null, pattern);
    }

    /**
     * 文字列を指定タイムゾーンの日時として解析します。null や解析できない文字列は null を返します。
     */
    public static Date toDate(String value, String timeZoneId, String pattern) {
        if (value == null || pattern == null) {
            return null;
        }
        try {
            return createFormat(pattern, timeZoneId).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 日時を端末のタイムゾーンで文字列にします。null は null を返します。
     */
    public static String toString(Date date, String pattern) {
        return toStringInTimeZone(date, pattern, null);
    }

    /**
     * 日時を指定タイムゾーンで文字列にします。null は null を返します。
     */
    public static String toStringInTimeZone(Date date, String pattern, String timeZoneId) {
        if (date == null) {
            return null;
        }
        return createFormat(pattern, timeZoneId).format(date);
    }

    /**
     * CMSに送る形式（GMTの "yyyy-MM-dd HH:mm:ss,GMT"）にします。
     */
    public static String toStringForCmsGMT(Date date) {
        if (date == null) {
            return null;
        }
        // The pattern has no zone letters, so the GMT suffix is appended by hand after formatting
        // in GMT.
        return toStringInTimeZone(date, "yyyy-MM-dd HH:mm:ss", "GMT") + ",GMT";
    }

    /**
     * 区切り文字なしの "yyyyMMddHHmmss" にします（ファイルパス用）。
     */
    public static String toString_yyyyMMddHHmmss_none(Date date) {
        return toString(date, "yyyyMMddHHmmss");
    }

    /**
     * パターンの精度に切り捨てた日時を返します（例: "yyyyMMdd" ならその日の0時）。
     */
    public static Date formatDate(Date date, String pattern) {
        // Formatting drops the fields the pattern lacks and parsing fills them with zero, so
        // "yyyyMMdd" yields midnight in the device zone; a null date gives null.
        return toDate(toString(date, pattern), pattern);
    }

    public static Date getCurrentDate() {
        return new Date();
    }

    /**
     * 現在の時点を返します。Date は時点を持つだけなので、UTCでの表示は toStringInTimeZone で行います。
     */
    public static Date getCurrentUTCDate() {
        return new Date(System.currentTimeMillis());
    }

    public static java.sql.Date getCurrentSqlDate() {
        return new java.sql.Date(System.currentTimeMillis());
    }

    public static Timestamp getCurrentTimestamp() {
        return new Timestamp(System.currentTimeMillis());
    }

    public static Timestamp dateToTimestamp(Date date) {
        return date == null ? null : new Timestamp(date.getTime());
    }

    public static java.sql.Date dateToSqlDate(Date date) {
        return date == null ? null : new java.sql.Date(date.getTime());
    }

    /**
     * 指定単位で加算した新しい日時を返します。負の値で減算します。
     */
    public static Date add(Date date, DateUnit unit, int value) {
        // Calendar.getInstance uses the device zone, so Day and Month keep the local clock time
        // across daylight-saving changes.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(unit.calendarField, value);
        return calendar.getTime();
    }

    /**
     * 端末の現在年が異常（時計未設定など）かどうかを返します。
     */
    public static boolean isAbnormalYear() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) < MinNormalYear;
    }

    /**
     * 端末のタイムゾーンIDを返します。
     */
    public static String getLocalTimeZone() {
        return TimeZone.getDefault().getID();
    }

    /**
     * 端末のタイムゾーンの日付（年月日）で、date が target より前の日かどうかを返します。
     */
    public static boolean isDateBefore(Date date, Date target) {
        // Fixed-width digit strings sort like the dates they encode; two times on the same local
        // day compare equal, so the result is then false.
        String d1 = toString(date, "yyyyMMdd");
        String d2 = toString(target, "yyyyMMdd");
        return d1.compareTo(d2) < 0;
    }
}
