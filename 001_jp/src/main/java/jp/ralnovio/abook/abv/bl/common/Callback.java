package jp.ralnovio.abook.abv.bl.common;

/**
 * 処理結果を呼び出し元に返すためのコールバックです。
 */
public interface Callback {

    /**
     * @param value 処理側から渡す値
     * @return 呼び出し元から処理側へ返す値（不要な場合は null）
     */
    Object callback(Object value);
}
