/*
 * Carries a failing HTTP status as a checked exception outside the ABVException family, so it has
 * no ABVExceptionCode. The one-argument constructor builds the message from the status, for
 * example "server error 500".
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * サーバーがエラーのHTTPステータスを返した場合の例外です。getErrorCode はそのステータスです。
 */
public class ServerException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public ServerException(int errorCode) {
        super("server error " + errorCode);
        this.errorCode = errorCode;
    }

    public ServerException(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
