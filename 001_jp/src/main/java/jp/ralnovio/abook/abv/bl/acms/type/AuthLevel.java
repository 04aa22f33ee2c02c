/*
 * Integer authorization levels numbered 0 through 4, held as interface constants.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface AuthLevel {
    int SADMIN = 0;
    int ADMIN = 1;
    int EDITER = 2; // 編集者
    int MOBILE = 3;

    int SYSTEM = 4;

}
