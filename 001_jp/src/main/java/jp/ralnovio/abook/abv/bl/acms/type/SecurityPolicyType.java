/*
 * Enum of three policy levels with the int codes 0, 1 and 2; PolicyCode() gives a level's code,
 * and parse maps an int back to a level.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum SecurityPolicyType {

    None(0),
    Reminder(1),
    Enforcement(2);

    private final int code;

    SecurityPolicyType(int code) {
        this.code = code;
    }

    public int PolicyCode() {
        return code;
    }

    /**
     * Unknown codes fall to None rather than failing, so parse(5) and parse(-1) both return None.
     */
    public static SecurityPolicyType parse(int num) {
        SecurityPolicyType result;
        switch (num) {
            case 1:
                result = SecurityPolicyType.Reminder;
                break;
            case 2:
                result = SecurityPolicyType.Enforcement;
                break;
            default:
                result = SecurityPolicyType.None;
        }
        return result;
    }
}
