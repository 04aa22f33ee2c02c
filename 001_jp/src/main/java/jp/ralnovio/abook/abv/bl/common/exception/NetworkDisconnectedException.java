/*
 * Reports a missing connection as an ABVException under the fixed code S_E_ACMS_INVALID_RESPONSE,
 * the same code used for invalid responses. The no-argument form supplies a default message, and a
 * null message falls back to the code name.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * ネットワークに接続されていない、またはサーバーから応答がない場合の例外です。
 * コードは S_E_ACMS_INVALID_RESPONSE（サーバーからの応答なし）です。
 */
public class NetworkDisconnectedException extends ABVException {

    private static final long serialVersionUID = 1L;

    public NetworkDisconnectedException() {
        super(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, "network is disconnected.");
    }

    public NetworkDisconnectedException(String message) {
        super(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, message);
    }

    public NetworkDisconnectedException(String message, Throwable cause) {
        super(ABVExceptionCode.S_E_ACMS_INVALID_RESPONSE, message, cause);
    }
}
