/*
 * Holds the sender address and the decoded text of one message. ServerService builds one after a
 * connection's data has been fully read and passes it to observers through notifyData.
 */
package jp.ralnovio.adf.net.socket;

import java.net.InetAddress;

/**
 * 受信したメッセージの通知です。
 */
public class ReceivePacketNotification {

    /**
     * 送信元のアドレス
     */
    public final InetAddress address;

    /**
     * 受信したメッセージ（UTF-8）
     */
    public final String msg;

    public ReceivePacketNotification(InetAddress address, String msg) {
        this.address = address;
        this.msg = msg;
    }

    @Override
    public String toString() {
        return "from " + address + " : " + msg;
    }
}
