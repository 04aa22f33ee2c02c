/*
 * Represents a 401 response as a ServerException whose getErrorCode is fixed at 401, with a
 * default message when none is passed.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * サーバーが 401（認証切れ）を返した場合の例外です。
 */
public class HttpUnauthorizedException extends ServerException {

    private static final long serialVersionUID = 1L;

    public HttpUnauthorizedException() {
        super(401, "unauthorized");
    }

    public HttpUnauthorizedException(String message) {
        super(401, message);
    }
}
