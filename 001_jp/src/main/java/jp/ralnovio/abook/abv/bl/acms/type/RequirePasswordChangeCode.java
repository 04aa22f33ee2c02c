/*
 * Maps the string codes "0", "1" and "2" to three enum constants, and turns a constant into one of
 * the RequirePasswordChangeType ints. That conversion reads the contract's password settings
 * through a ContractLogic obtained from AbstractLogic.getLogic, so that logic must be available
 * before getRequirePasswordChangeType is called.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;

public enum RequirePasswordChangeCode {
    None("0"),
    FirstTime("1"),
    Required("2");

    private final String code;

    RequirePasswordChangeCode(String code) {
        this.code = code;
    }

    public String code() {
        return code;
    }

    /**
     * Scans the constants in order and stops at the first match; any other string, including null,
     * gives null, since equals on a null argument is false.
     */
    public static RequirePasswordChangeCode parse(String num) {
        RequirePasswordChangeCode result = null;
        for (RequirePasswordChangeCode code : RequirePasswordChangeCode.values()) {
            if (code.code.equals(num)) {
                result = code;
                break;
            }
        }
        return result;
    }

    /**
     * Yields NONE for a null code, for None, and when the relevant contract setting is neither
     * Reminder nor Enforcement. For example, FirstTime with the on-login setting Enforcement gives
     * NEWLOGIN_ENFORCEMENT (3), and Required with the periodic setting Reminder gives REMINDER
     * (2).
     */
    public static int getRequirePasswordChangeType(RequirePasswordChangeCode code) {
        int type = RequirePasswordChangeType.NONE;
        ContractLogic contractLogic = AbstractLogic.getLogic(ContractLogic.class);
        if (code != null) {
            switch (code) {
                case FirstTime:
                    // FirstTime consults only the on-login setting, while Required below consults
                    // only the periodic one.
                    switch (contractLogic.getForcePwChangeOnLogin()) {
                        case Reminder:
                            type = RequirePasswordChangeType.NEWLOGIN_REMINDER;
                            break;
                        case Enforcement:
                            type = RequirePasswordChangeType.NEWLOGIN_ENFORCEMENT;
                            break;
                    }
                    break;
                case Required:
                    switch (contractLogic.getForcePwChangePeriodically()) {
                        case Reminder:
                            type = RequirePasswordChangeType.REMINDER;
                            break;
                        case Enforcement:
                            type = RequirePasswordChangeType.REMINDER_ENFORCEMENT;
                            break;
                    }
                    break;
            }
        }
        return type;
    }
}
