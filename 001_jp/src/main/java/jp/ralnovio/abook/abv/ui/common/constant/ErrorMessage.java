/*
 * Turns the error values the app passes around, such as ErrorCode constants, exception codes,
 * exceptions, strings and resource ids, into display text, and shows that text as a toast or an
 * alert dialog. getErrorMessage sorts the value by type and uses convertErrorCode to map names
 * onto ErrorCode constants. The show methods call it and stay silent whenever it yields null.
 */
package jp.ralnovio.abook.abv.ui.common.constant;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import jp.ralnovio.abook.abv.bl.common.exception.ABVException;
import jp.ralnovio.abook.abv.bl.common.exception.ABVExceptionCode;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.LogLevel;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.common.dialog.ABookAlertDialog;
import jp.ralnovio.abook.abv.ui.common.util.ABVToastUtil;
import jp.ralnovio.abook.abv.ui.common.util.AlertDialogUtil;
import jp.ralnovio.adf.util.StringUtil;

public class ErrorMessage
{
    public static String getMessageByErrorCode(Context context, ErrorCode code)
    {
        return context.getResources().getString(code.resId);
    }

    /**
     * Returns null in several cases: suppressed codes, ABVExceptionCode names outside the
     * convertErrorCode list, and types not handled below.
     */
    public static String getErrorMessage(Context context, Object value)
    {
        if (value instanceof ErrorCode)
        {
            ErrorCode errorCode = (ErrorCode) value;

            // With the log_level resource above debug, E107, C_E_SYSTEM_0001 and ERROR yield null,
            // so showErrorMessageToast shows nothing for them.
            if (context.getResources().getInteger(R.integer.log_level) > LogLevel.debug.level()
                && (   errorCode.equals(ErrorCode.E107)
                    || errorCode.equals(ErrorCode.C_E_SYSTEM_0001)
                    || errorCode.equals(ErrorCode.ERROR)
                    ))
            {
                return null;
            }

            return getMessageByErrorCode(context, errorCode);
        }
        else if (value instanceof ABVExceptionCode)
        {
            // Only codes whose name appears in convertErrorCode produce text; other exception
            // codes fall through to the final return null.
            ErrorCode errorCode = convertErrorCode(((ABVExceptionCode) value).name());
            if (errorCode != null)
            {
                return getMessageByErrorCode(context, errorCode);
            }
        }
        else if (value instanceof String)
        {
            String message = (String) value;

            ErrorCode errorCode = convertErrorCode(message);
            if (errorCode != null)
            {
                // コード型ならCodeから文字列を取得する
                return getMessageByErrorCode(context, errorCode);
            }
            else
            {
                // 文字列はそのまま表示
                return message;
            }
        }
        else if (value instanceof NetworkDisconnectedException)
        {
            // ネットワークエラー
            return getErrorMessage(context, ErrorCode.NETWORK);
        }
        else if (value instanceof AcmsException)
        {
            // Acmsエラー
            AcmsException acmsException = (AcmsException) value;

            // Fallback order: login error message, then the exception message, then the text for
            // its code; if all are empty, the empty or null text is returned.
            String text = acmsException.getLoginErrorMessage();

            if (StringUtil.isNullOrEmpty(text))
            {
                text = acmsException.getMessage();
            }

            if (StringUtil.isNullOrEmpty(text))
            {
                ABVExceptionCode code = acmsException.getCode();
                if (code != null)
                {
                    ErrorCode errorCode = convertErrorCode(code.name());
                    if (errorCode != null)
                    {
                        text = getMessageByErrorCode(context, errorCode);
                    }
                }
            }

            return text;
        }
        else if (value instanceof Exception)
        {
            // その他のエラー
            // Exceptionは文字列をそのまま返す
            return ((Exception) value).getMessage();
        }
        else if (value instanceof Integer)
        {
            // エラーコードが直接渡ってくる場合は文字列を返す
            return context.getResources().getString((Integer)value);
        }

        return null;
    }

    /**
     * Returns either an ErrorCode or the raw ABVExceptionCode, so callers can pass the result
     * straight into getErrorMessage.
     */
    public static Object getErrorCode(ABVException aex)
    {
        // 不明なエラーは ERROR で返す
        if (aex == null)
        {
            return ErrorCode.ERROR;
        }
        // ABVExceptionCode が ErrorCode の場合、対応するコードを返す
        ErrorCode errorCode = convertErrorCode(aex.getCode().name());
        if (errorCode != null)
        {
            return errorCode;
        }
        // ErrorCode ではなくても ABVExceptionCode を無視しない
        return aex.getCode();
    }

    /**
     * Matches only the listed subset by exact, case-sensitive name, e.g. "S_E_ACMS_0403" returns
     * S_E_ACMS_0403 but "E107" returns null because E107 is not listed.
     */
    public static ErrorCode convertErrorCode(String value)
    {
        // The array is rebuilt on every call; adding a new ErrorCode that should be matched by
        // name requires listing it here.
        ErrorCode[] errorCodes = new ErrorCode[]
        {
                ErrorCode.C_E_SYSTEM_0001
                ,ErrorCode.C_E_SYSTEM_0002
                ,ErrorCode.C_E_SYSTEM_0003
                ,ErrorCode.C_E_SYSTEM_0004
                ,ErrorCode.C_E_SECURITY_1001
                ,ErrorCode.C_E_SECURITY_1002
                ,ErrorCode.C_E_SECURITY_1003
                ,ErrorCode.C_E_SECURITY_1004
                ,ErrorCode.C_E_SECURITY_1005
                ,ErrorCode.C_I_CONTENT_0001
                ,ErrorCode.C_I_CONTENT_0002
                ,ErrorCode.C_W_SYSTEM_0001
                ,ErrorCode.S_E_ACMS_0001
                ,ErrorCode.S_E_ACMS_0400
                ,ErrorCode.S_E_ACMS_0403
                ,ErrorCode.S_E_ACMS_0404
                ,ErrorCode.S_E_ACMS_0500
                ,ErrorCode.S_E_ACMS_INVALID_RESPONSE
                ,ErrorCode.S_E_ACMS_1403
                ,ErrorCode.S_E_ACMS_L001
                ,ErrorCode.S_E_ACMS_L002
                ,ErrorCode.S_E_ACMS_L004
                ,ErrorCode.S_E_ACMS_L005
                ,ErrorCode.S_E_ACMS_L006
                ,ErrorCode.S_E_ACMS_L008
                ,ErrorCode.S_E_ACMS_L009
                ,ErrorCode.S_E_ACMS_L010
                ,ErrorCode.S_E_ACMS_L012
                ,ErrorCode.E129// ファイルが既に存在します。
                ,ErrorCode.P_E_ACMS_P001
                ,ErrorCode.P_E_ACMS_P002
                ,ErrorCode.P_E_ACMS_P003
                ,ErrorCode.P_E_ACMS_P004
        };

        for (ErrorCode errorCode : errorCodes)
        {
            if (errorCode.name().equals(value))
            {
                return errorCode;
            }
        }

        return null;
    }

    /**
     * Skips the toast when no message can be derived.
     */
    public static void showErrorMessageToast(Context context, Object value)
    {
        String message = ErrorMessage.getErrorMessage(context, value);
        if (message != null)
        {
            showErrorMessageToast(context, message);
        }
    }

    public static void showErrorMessageToast(Context context, String message)
    {
        // Every error toast uses the long duration.
        ABVToastUtil.showMakeText(context, message, Toast.LENGTH_LONG);
    }

    public static void showNetworkErrorMessageToast(Context context)
    {
        showErrorMessageToast(context, ErrorCode.NETWORK);
    }

    public static void showErrorMessageDialog(Context context, int titleResourceId, ErrorCode code)
    {
        showErrorMessageDialog(context, titleResourceId, code, null);
    }

    /**
     * The listener may be null, as the three-argument overload passes; the message comes from the
     * code's resource directly, without the log-level suppression applied in getErrorMessage.
     */
    public static void showErrorMessageDialog(Context context, int titleResourceId, ErrorCode code, DialogInterface.OnClickListener listener)
    {
        ABookAlertDialog alertDialog = AlertDialogUtil.createAlertDialog(context, titleResourceId);
        alertDialog.setMessage(getMessageByErrorCode(context, code));
        // The single button labelled OK is the negative button, so the listener receives that
        // button's click.
        alertDialog.setNegativeButton(R.string.ok, listener);
        alertDialog.show();
    }
}
