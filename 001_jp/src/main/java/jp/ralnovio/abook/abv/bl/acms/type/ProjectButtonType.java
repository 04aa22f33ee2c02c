/*
 * Four project button kinds as int constants, consecutive from 0 to 3.
 */
package jp.ralnovio.abook.abv.bl.acms.type;

public interface ProjectButtonType {
    final int PANO_EDIT = 0; //パノラマ編集
    final int INFORMATION_UPDATE = 1; //情報更新
    final int WORK = 2; //作業
    final int DOCUMENT_REFERENCE = 3; //資料閲覧

}
