/*
 * Two-valued enum whose constants In and Out carry the string codes "0" and "1"; parse maps a code
 * back to a constant.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public enum SaveLocationType {

    In("0"),
    Out("1");

    private final String saveLocationType;

    SaveLocationType(String saveLocationType) {
        this.saveLocationType = saveLocationType;
    }

    public String type() {
        return saveLocationType;
    }

    /**
     * Any string other than "1", including null or "2", yields In.
     */
    public static SaveLocationType parse(String num) {
        SaveLocationType result = In;
        if ("0".equals(num)) {
            result = In;
        } else if ("1".equals(num)) {
            result = Out;
        }
        return result;
    }
}
