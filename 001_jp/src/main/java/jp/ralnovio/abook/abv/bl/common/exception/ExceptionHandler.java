/*
 * Classifies exceptions by walking the cause chain and checking the message text of each
 * IOException for the out-of-space error.
 */
package jp.ralnovio.abook.abv.bl.common.exception;

import java.io.IOException;

/**
 * 例外の種類を判定するユーティリティです。
 */
public class ExceptionHandler {

    /**
     * 例外（またはその原因）が端末の空き容量不足による IOException かどうかを返します。
     */
    public static boolean isNoSpaceLeftOnDeviceIOException(Throwable e) {
        Throwable t = e;
        while (t != null) {
            if (t instanceof IOException) {
                String message = t.getMessage();
                if (message != null && (message.contains("ENOSPC") || message.contains("No space left on device"))) {
                    return true;
                }
            }
            // Stops when a throwable reports itself as its own cause, which would otherwise keep
            // the walk on the same object forever.
            if (t.getCause() == t) {
                break;
            }
            t = t.getCause();
        }
        return false;
    }
}
