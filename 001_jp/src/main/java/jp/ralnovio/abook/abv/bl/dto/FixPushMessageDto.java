package jp.ralnovio.abook.abv.bl.dto;

/**
 * 定型プッシュメッセージ（サーバから取得、DBには保存しない）
 */
public class FixPushMessageDto {
    /** 表示名 */
    public String name;
    /** 送信するメッセージ */
    public String value;
}
