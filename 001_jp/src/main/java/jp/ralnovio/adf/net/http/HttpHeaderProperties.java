/*
 * Collects request headers for a HEAD request, keyed by a fixed set of enum constants, in a
 * LinkedHashMap so they are sent in the order first added. Adding a key again replaces its value
 * but keeps its first position. HttpRequestSender.head reads the map and sends each entry.
 */
package jp.ralnovio.adf.net.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * リクエストに付けるヘッダです。
 */
public class HttpHeaderProperties {

    /**
     * 付けられるヘッダ
     */
    public enum PropertyKey {
        /**
         * 値はミリ秒（File.lastModified の値）の10進文字列。HTTPの日付形式にして送ります。
         */
        IfModifiedSince("If-Modified-Since"),
        IfNoneMatch("If-None-Match");

        private final String headerName;

        private PropertyKey(String headerName) {
            this.headerName = headerName;
        }

        public String headerName() {
            return headerName;
        }
    }

    private final Map<PropertyKey, String> properties = new LinkedHashMap<PropertyKey, String>();

    public void addProperty(PropertyKey key, String value) {
        properties.put(key, value);
    }

    /**
     * Returns the live map, not a copy, so callers in this package see later additions.
     */
    Map<PropertyKey, String> getProperties() {
        return properties;
    }
}
