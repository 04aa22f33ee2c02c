package jp.ralnovio.abook.abv.bl.common.nw;

/**
 * ネットワーク状態を業務ロジックに提供するインターフェースです。端末側（cl.environment.NetworkAdapter）が実装します。
 */
public interface NetworkAdapter {

    /**
     * ネットワークに接続されているかどうかを返します。
     */
    boolean isNetworkConnected();

    /**
     * 接続中のネットワークの種類（android.net.ConnectivityManager.TYPE_xxx）を返します。未接続なら -1 です。
     */
    int getActiveNetworkType();

    /**
     * 端末のローカルIPアドレス（IPv4の文字列）を返します。取得できない場合は null です。
     */
    String getLocalIpAddress();
}
