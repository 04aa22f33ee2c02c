/*
 * Five int constants, consecutive from 0 to 4, naming the available login modes.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface LoginMode {
    public final static int NO_AUTH = 0;
    public final static int ID_PASS = 1;
    public final static int PATH_ID_PASS = 2;
    public final static int SITE_PATH_ID_PASS = 3;
    public final static int SITE_PATH = 4;
}
