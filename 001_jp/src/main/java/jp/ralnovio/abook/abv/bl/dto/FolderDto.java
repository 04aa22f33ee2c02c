/*
 * Folder record that passes its stored columns to the DTO base as arrays, keyed by folderId alone.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class FolderDto extends AbstractDto {

    public int folderId;
    public String folderName;
    public int parentFolderId;
    public Date insertDate;
    public Date updateDate;
    public int contentCount;
    public short dispOrder;
    public boolean editFlg;
    public String displayCount;

    /**
     * folderPath is not in the insert array, so it is carried in memory only.
     */
    public String folderPath;

    @Override
    public Object[] getInsertValues() {
        // Nine values in declaration order; primitives such as the short dispOrder and the boolean
        // editFlg are boxed as they are.
        return new Object[]{
                folderId,
                folderName,
                parentFolderId,
                insertDate,
                updateDate,
                contentCount,
                dispOrder,
                editFlg,
                displayCount
        };
    }

    @Override
    public String[] getKeyValues() {
        return new String[]{("" + folderId)};
    }
}
