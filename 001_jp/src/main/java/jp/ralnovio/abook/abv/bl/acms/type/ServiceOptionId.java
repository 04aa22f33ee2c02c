package jp.ralnovio.abook.abv.bl.acms.type;

/**
 * Enum form of option ids. Constants cannot be used where an int case label is needed, so compare
 * a raw id against id(). No lookup from number to constant exists here.
 */
public enum ServiceOptionId {
    Transcoder(11),
    // ＡＰＮｓ
    Apns(12),
    // 自動削除
    UndeliverableDelete(13),
    // 未認証ログイン、新規登録削除
    NoauthDelete(14),
    // 自動新規登録
    UseridAutoRegister(16),
    // 接続検出
    DetectExtConnect(17),
    // Officeファイル変換
    Office2pdf(19),
    // 初回ログイン時パスワード変更
    ForcePwChangeOnLogin(21),
    // 定期的なパスワード変更要求
    ForcePwChangePeriodically(22),
    // 定期的ログイン要求
    ForceLoginPeriodically(23),
    UseridUdidOverwrite(26),
    // バックアップ
    Backup(28),
    // PDF外部アプリ連携　メール送信
    Pdf_send_mail(31),
    // PDF外部アプリ連携　リンク表示
    Pdf_link_disp(32),
    // 付箋を編集可能にする
    Marking(33),

    // ビューア同期表示(ABOOK provider版)
    ViewerSync(34),

    // プッシュ通知
    ContentAlert(37),

    // PDFコピー機能
    PdfTextCopy(42),

    //push通知権限
    usablePushMessage(49),

    //コンテンツ情報格納領域
    ContentContainer(54),

    // 強制オフラインログアウト
    ForceOfflineLogout(58),

    // 強制オフラインログアウトインターバル時間
    ForceOfflineWait(59),

    // ダッシュボード
    UsableDashboard(62),

    // 閲覧ログ(GPS)
    UsableReadinglogGps(71),

    // 閲覧ログ(オブジェクト)
    UsableReadinglogObject(72),

    // 自動ダウンロード
    AutoDownload(73),

    // アップロード共有機能
    ContentUpload(75),

    // カタログ 機能
    HibiyakadanCatalog(77),

    // コンテンツ共有機能
    ContentShare(78),

    // iPad版
    iPad(302),

    // iPhone版
    iPhone(303),

    // Android版
    Android(404);

    private final int serviceOptionId;

    ServiceOptionId(int serviceOptionId) {
        this.serviceOptionId = serviceOptionId;
    }

    /**
     * The number given in parentheses on the constant.
     */
    public int id() {
        return serviceOptionId;
    }
}
