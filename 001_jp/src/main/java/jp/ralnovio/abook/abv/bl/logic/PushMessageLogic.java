/*
 * Sends push message requests and fetches fixed push messages through the ACMS server, and reads
 * stored push messages through PushMessageDao. Server calls build an AcmsClient from the cached
 * URL path and network adapter and use the cached member session id. Local calls pass straight to
 * the DAO.
 */
package jp.ralnovio.abook.abv.bl.logic;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;

import jp.ralnovio.abook.abv.bl.acms.client.AcmsClient;
import jp.ralnovio.abook.abv.bl.acms.client.json.AcmsMessageJSON;
import jp.ralnovio.abook.abv.bl.acms.client.parameters.SendPushMessageParameters;
import jp.ralnovio.abook.abv.bl.common.exception.AcmsException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.PushMessageDao;
import jp.ralnovio.abook.abv.bl.dto.FixPushMessageDto;
import jp.ralnovio.abook.abv.bl.dto.PushMessageDto;

public class PushMessageLogic extends AbstractLogic {

    private static final String TAG = "ProjectRelatedContentActivity";

    private PushMessageDao mPushMessageDao;

    public PushMessageLogic() {
        mPushMessageDao = AbstractDao.getDao(PushMessageDao.class);
    }


    public List<FixPushMessageDto> getFixPushMessage() throws IOException, AcmsException, NetworkDisconnectedException {
        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);

        // Only the fixPushMessageDtoList field of the server response is returned.
        return client.getFixPushMessage(cache.getMemberInfo().sid).fixPushMessageDtoList;
    }

    public boolean sendPushMessageRequest(int type, String msg, long targetId) throws IOException, AcmsException, NetworkDisconnectedException  {
        AcmsClient client = AcmsClient.getInstance(cache.getUrlPath(), networkAdapter);
        // type, msg and targetId go into SendPushMessageParameters, and the session id comes from
        // the cached member info.
        SendPushMessageParameters params = new SendPushMessageParameters(cache.getMemberInfo().sid, targetId, type, msg);

        AcmsMessageJSON json = client.sendPushMessageRequest(params);
        Logger.d(TAG, " status=" + json.httpStatus);
        // Only HTTP 200 counts as success; any other status returns false instead of throwing.
        if (json.httpStatus != HttpURLConnection.HTTP_OK) {
            return false;
        } else {
            Logger.e(TAG, "sendPushMessageRequest httpStatus=" + json.httpStatus);
            return true;
        }
    }


    public List<PushMessageDto> getAllPushMessageList(){
        return mPushMessageDao.selectAll();
    }

    public PushMessageDto getPushMessage( long targetId){
        return mPushMessageDao.select(targetId);
    }

    /**
     * Marks the stored message with this targetId as read through the DAO's reading flag.
     */
    public  void updateReadingFlg(long targetId){
        mPushMessageDao.updateReadingFlg(targetId);
    }

}
