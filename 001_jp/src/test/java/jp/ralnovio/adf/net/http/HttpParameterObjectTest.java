/*
 * Checks that an HttpParameterObject subclass turns its public instance getters into a sorted,
 * URL-encoded query, and that appendQuery joins it onto a URL.
 */
package jp.ralnovio.adf.net.http;

import static org.junit.Assert.assertEquals;

import java.util.Date;

import org.junit.Test;

public class HttpParameterObjectTest {

    enum Kind { ContentInfo }

    /**
     * Covers each case the builder handles: getprojectId still yields projectId, a null value is
     * dropped, a Date uses the ",GMT" form, an enum gives its name, and the static getter is
     * ignored.
     */
    public static class Params extends HttpParameterObject {
        public String getSid() { return "s id&1"; }
        public long getprojectId() { return 12L; }
        public String getAccount() { return null; }
        public Date getFrom() { return new Date(0L); }
        public Kind getType() { return Kind.ContentInfo; }
        public Double getLatitude() { return 35.5; }
        public static String getIgnored() { return "x"; }
    }

    @Test
    public void buildsSortedEncodedPairsFromPublicGetters() {
        assertEquals("from=1970-01-01+00%3A00%3A00%2CGMT&latitude=35.5&projectId=12&sid=s+id%261&type=ContentInfo",
                new Params().toHttpParameterString());
        // An existing query is joined with &; a null object leaves the URL unchanged.
        assertEquals("http://h/api?a=1&from=1970-01-01+00%3A00%3A00%2CGMT&latitude=35.5&projectId=12&sid=s+id%261&type=ContentInfo",
                HttpRequestSender.appendQuery("http://h/api?a=1", new Params()));
        assertEquals("http://h/api", HttpRequestSender.appendQuery("http://h/api", null));
    }
}
