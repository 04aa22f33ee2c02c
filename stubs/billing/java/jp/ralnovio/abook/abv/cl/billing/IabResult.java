/*
 * Part of the billing stand-in (see IabHelper): the store's answer to a request, a code (0 when
 * it went through) and a text.
 */
package jp.ralnovio.abook.abv.cl.billing;

public class IabResult {
    private final int code;
    private final String message;

    public IabResult(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getResponse() { return code; }
    public String getMessage() { return message; }
    public boolean isSuccess() { return code == 0; }
    public boolean isFailure() { return code != 0; }

    @Override
    public String toString() { return "store answer " + code + ": " + message; }
}
