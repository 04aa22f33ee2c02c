/*
 * Turns a purchase-history response into SubscriptionHistoryDto records. The parse override
 * branches on the body's httpStatus value. On 200 it builds dtoList from purchaseHistoryList and
 * sets isSuccess. On any other status it only copies the error text into errorMessage. Callers
 * read the outcome from the three public fields, and whichever fields a branch does not touch keep
 * their Java defaults.
 */
package jp.ralnovio.abook.abv.bl.acms.client.json;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.JSONValidationException;
import jp.ralnovio.abook.abv.bl.common.util.JsonUtil;
import jp.ralnovio.abook.abv.bl.dto.SubscriptionHistoryDto;

import org.json.adf.JSONArray;
import org.json.adf.JSONObject;

public class SubscriptionHistoryJSON extends AcmsJSONParser {
    public static final String PurchaseHistoryList = "purchaseHistoryList";
    public static final String LoginErrorMessage = "loginErrorMessage";
    public static final String HttpStatus = "httpStatus";
    public static final String PurchaseHistoryId = "purchaseHistoryId";
    public static final String InsertDate = "insertDate";
    public static final String UpdateDate = "updateDate";
    public static final String DelFlg = "delFlg";
    public static final String SentFlg = "sentFlg";
    public static final String AllFlg = "allFlg";
    public static final String ContentSetId = "contentSetId";
    public static final String ProductId = "productId";
    public static final String OrderId = "orderId";
    public static final String PackageName = "packageName";
    public static final String PurchaseTime = "purchaseTime";
    public static final String PurchaseState = "purchaseState";
    public static final String DeveloperPayload = "developerPayload";
    public static final String PurchaseToken = "purchaseToken";
    public static final String AutoRenewing = "autoRenewing";
    public static final String StartTimeMillis = "startTimeMillis";
    public static final String ExpiryTimeMillis = "expiryTimeMillis";
    public static final String ErrorMessage = "errorMessage";

    /**
     * Assigned only in the 200 branch, so after any other status it keeps its default null.
     */
    public List<SubscriptionHistoryDto> dtoList;
    public boolean isSuccess;
    public String errorMessage;

    public SubscriptionHistoryJSON(String data) throws AcmsException {
        super(data);
    }

    @Override
    protected void parse(JSONObject root) throws JSONValidationException {
        // The status comes from the body's httpStatus key, not from the transport; any value other
        // than 200, such as 401, takes the error branch.
        int status = root.getInt(HttpStatus);

        // The error branch reads the loginErrorMessage key, not the key named by the ErrorMessage
        // constant, and leaves isSuccess at false.
        if (status == 200) {
            //strict mode
            dtoList = new ArrayList<SubscriptionHistoryDto>();
            JSONArray array = root.getJSONArray(PurchaseHistoryList);

            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SubscriptionHistoryDto dto = new SubscriptionHistoryDto();
                // These fields are read with the object's own getters and no has() checks, while
                // the three subscription-timing fields below go through JsonUtil instead.
                dto.purchaseHistoryId = obj.getLong(PurchaseHistoryId);
                dto.contentSetId = obj.getInt(ContentSetId);
                dto.allFlg = obj.getInt(AllFlg);
                dto.productId = obj.getString(ProductId);
                dto.orderId = obj.getString(OrderId);
                dto.packageName = obj.getString(PackageName);
                dto.purchaseTime = obj.getLong(PurchaseTime);
                dto.purchaseState = obj.getInt(PurchaseState);
                dto.developerPayload = obj.getString(DeveloperPayload);
                dto.purchaseToken = obj.getString(PurchaseToken);

                dto.autoRenewing = JsonUtil.getBoolean(obj, AutoRenewing);
                dto.startTimeMillis = JsonUtil.getLong(obj, StartTimeMillis);
                dto.expiryTimeMillis = JsonUtil.getLong(obj, ExpiryTimeMillis);

                // Not taken from the response: every parsed record is marked as sent with the
                // value 1.
                dto.sentFlg = 1;

                dto.delFlg = obj.getInt(DelFlg);
                // Both timestamps are the local time of parsing, not values from the JSON, even
                // though InsertDate and UpdateDate keys are declared above.
                dto.insertDate = new Date();
                dto.updateDate = new Date();

                dtoList.add(dto);
            }

            isSuccess = true;
        } else {
            //strict mode
            errorMessage = root.getString(LoginErrorMessage);
        }

    }
}
