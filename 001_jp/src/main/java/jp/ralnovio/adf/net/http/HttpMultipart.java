/*
 * Holds one multipart/form-data part, which is either a text value or a file, chosen by the
 * constructor. The other field is always null. HttpRequestSender.post checks the file first and
 * writes the value only when there is no file.
 */
package jp.ralnovio.adf.net.http;

import java.io.File;

/**
 * multipart/form-data の1パートです。文字列の値かファイルのどちらかを持ちます。
 */
public class HttpMultipart {

    private final String name;
    private final String value;
    private final File file;

    public HttpMultipart(String name, String value) {
        this.name = name;
        this.value = value;
        this.file = null;
    }

    public HttpMultipart(String name, File file) {
        this.name = name;
        this.value = null;
        this.file = file;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return name + "=" + (file != null ? file.getPath() : value);
    }
}
