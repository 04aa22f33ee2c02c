/*
 * Holds one contract row for a site and passes its values to the DTO base as positional arrays.
 * getKeyValues gives siteId and contractId as strings. getInsertValues lists all thirteen fields
 * in declaration order. getUpdateValues lists the eleven non-key fields, then siteId and
 * contractId.
 */
package jp.ralnovio.abook.abv.bl.dto;

import java.util.Date;

public class ContractDto extends AbstractDto {
    public Integer siteId;
    public Integer contractId;
    public String companyName;
    public String urlPath;
    public String undeliverableDelete;
    public String usablePushMessage;
    public String usableReadinglogGps;
    public String usableReadinglogObject;
    public Integer delFlg;
    public Date insertDate;
    public Date updateDate;
    public Integer receivePushMessage;
    public Date userUpdateDate;

    public ContractDto() {
    }

    /**
     * Assigns every argument to the field of the same name without checks, so a null argument
     * stays null.
     */
    public ContractDto(Integer siteId, Integer contractId, String companyName, String urlPath, String undeliverableDelete, String usablePushMessage, String usableReadinglogGps, String usableReadinglogObject, Integer delFlg, Date insertDate, Date updateDate, Integer receivePushMessage, Date userUpdateDate) {
        this.siteId = siteId;
        this.contractId = contractId;
        this.companyName = companyName;
        this.urlPath = urlPath;
        this.undeliverableDelete = undeliverableDelete;
        this.usablePushMessage = usablePushMessage;
        this.usableReadinglogGps = usableReadinglogGps;
        this.usableReadinglogObject = usableReadinglogObject;
        this.delFlg = delFlg;
        this.insertDate = insertDate;
        this.updateDate = updateDate;
        this.receivePushMessage = receivePushMessage;
        this.userUpdateDate = userUpdateDate;
    }

    @Override
    public String[] getKeyValues() {
        // String concatenation turns a null Integer into the text "null", so siteId null with
        // contractId 5 yields {"null", "5"}.
        return new String[]{"" + siteId, "" + contractId};
    }

    @Override
    public Object[] getInsertValues() {
        return new Object[]{
                siteId,
                contractId,
                companyName,
                urlPath,
                undeliverableDelete,
                usablePushMessage,
                usableReadinglogGps,
                usableReadinglogObject,
                delFlg,
                insertDate,
                updateDate,
                receivePushMessage,
                userUpdateDate
        };
    }

    @Override
    public Object[] getUpdateValues() {
        // Holds the same thirteen values as the insert array, with the two key fields moved to the
        // end; insertDate is among them, so whatever that field holds, null included, is passed
        // along.
        return new Object[]{
                companyName,
                urlPath,
                undeliverableDelete,
                usablePushMessage,
                usableReadinglogGps,
                usableReadinglogObject,
                delFlg,
                insertDate,
                updateDate,
                receivePushMessage,
                userUpdateDate,
                siteId,
                contractId
        };
    }
}
