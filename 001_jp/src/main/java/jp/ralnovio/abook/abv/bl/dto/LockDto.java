/*
 * Lock record keyed by folderId that stores the folder position, the previous folder list as raw
 * bytes and the insert time.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class LockDto extends AbstractDto {

    //鍵掛けアルバムID
    public int folderId;
    //鍵を掛けるアルバムの上位のアルバム位置
    public int folderPosition;
    //鍵を掛けるアルバムの上位のアルバムリスト
    public byte[] prevFolderList;
    //登録日時
    public Date insertDate;

    @Override
    public Object[] getInsertValues() {
        // prevFolderList goes into the array as the same byte array reference, not a copy.
        return new Object[]{
                folderId,
                folderPosition,
                prevFolderList,
                insertDate
        };
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + folderId)};
    }
}
