/*
 * Defines an unchecked counterpart of ABVException for errors thrown through code that does not
 * declare them. Only the constructor that takes an ABVExceptionCode sets a code and uses its name
 * as the message; the message and cause constructors leave the code null.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * 宣言なしで投げる業務エラーです。コードを持たない場合 getCode は null です。
 */
public class ABVRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ABVExceptionCode code;

    public ABVRuntimeException(String message) {
        super(message);
        this.code = null;
    }

    public ABVRuntimeException(String message, Throwable cause) {
        super(message, cause);
        this.code = null;
    }

    public ABVRuntimeException(Throwable cause) {
        super(cause);
        this.code = null;
    }

    public ABVRuntimeException(ABVExceptionCode code) {
        super(code == null ? null : code.name());
        this.code = code;
    }

    public ABVExceptionCode getCode() {
        return code;
    }
}
