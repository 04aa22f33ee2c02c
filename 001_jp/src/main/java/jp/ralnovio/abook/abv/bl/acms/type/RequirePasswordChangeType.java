/*
 * The int results of RequirePasswordChangeCode.getRequirePasswordChangeType, from 0 to 4; both
 * enforcement values follow both reminder values.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface RequirePasswordChangeType {
    public final static int NONE = 0;
    public final static int NEWLOGIN_REMINDER = 1;
    public final static int REMINDER = 2;
    public final static int NEWLOGIN_ENFORCEMENT = 3;
    public final static int REMINDER_ENFORCEMENT = 4;
}
