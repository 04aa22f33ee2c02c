/*
 * Carries a numeric search error whose meaning the caller decides. The message is built from the
 * number; for example, 3 gives "search error 3".
 */
package jp.ralnovio.abook.abv.bl.common.exception;

/**
 * 検索条件の解析で失敗した場合の例外です。エラー番号の意味は呼び出し元（ContentLogic）が決めます。
 */
public class SearchLogicException extends Exception {

    private static final long serialVersionUID = 1L;

    private final int errorCode;

    public SearchLogicException(int errorCode) {
        super("search error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
