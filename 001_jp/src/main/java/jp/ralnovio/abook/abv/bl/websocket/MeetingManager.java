/*
 * Holds one process-wide meeting session. HTTP calls to the meeting API get a session key and
 * list, create or delete rooms, and a WebSocket connection joins one room and relays commands.
 * join replaces the current MeetingClient, resets the shared volatile state and sets status to
 * CONNECTING. The client's callbacks then move the status to OPENED on handshake, to ENTERED when
 * meetinginfo arrives, and to NONE, DISCONNECTED or ENTRY_FAILED on close. Received commands reach
 * observers through notifyRemote, except content commands held back for a paused participant,
 * which lastMessage keeps for applyLastMessage.
 */
package jp.ralnovio.abook.abv.bl.websocket;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.json.adf.JSONArray;
import org.json.adf.JSONException;
import org.json.adf.JSONObject;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.common.CommonExecutor;
import jp.ralnovio.abook.abv.bl.common.exception.HttpUnauthorizedException;
import jp.ralnovio.abook.abv.bl.common.exception.NetworkDisconnectedException;
import jp.ralnovio.abook.abv.bl.common.exception.ServerException;
import jp.ralnovio.abook.abv.bl.common.log.Logger;
import jp.ralnovio.abook.abv.bl.data.ABVDataCache;
import jp.ralnovio.abook.abv.bl.dto.MeetingDto;
import jp.ralnovio.adf.net.http.HttpRequestSender;
import jp.ralnovio.adf.net.http.HttpResponse;
import jp.ralnovio.adf.util.DateTimeUtil;

/**
 * ミーティング（コンテンツの共有表示）の会議室と接続を管理します。
 * <p>
 * HTTP（ABVEnvironment.websocketServerHttpUrl + "/meeting/"）: skey（セッションキーの取得）、check、list、
 * create、delete。WebSocket（ABVEnvironment.websocketServerWsUrl + "/?meetingId=&amp;skey=&amp;password="）で
 * 会議室に入り、主催者の操作（sendWs で送るコマンド）を参加者に中継します。
 * <p>
 * Observer には受信したコマンド（JSONObject）と、接続の状態を表す文字列を通知します。
 * "onOpen:&lt;ハンドシェイクのHTTPステータス&gt;" は入室完了（サーバの meetinginfo 受信時）、
 * "onClose:&lt;クローズコード&gt;;&lt;切断後の状態&gt;" は切断です（コード 1000 は close() による正常切断、
 * -1 は接続できなかった場合。状態 5 は入室前に切断された＝入室失敗）。
 * 通知は WebSocket の受信スレッド（applyLastMessage はバックグラウンドのスレッド）から届きます。
 */
public class MeetingManager extends Observable {

    private static final String TAG = "MeetingManager";

    /** 会議室作成時にサーバに登録するミーティングのバージョン（一覧で参加側と比べる） */
    public static final String MEETING_VERSION = "1.5.2";

    /** 未接続 */
    public static final int STATUS_NONE = 0;
    /** 接続中（ハンドシェイク待ち） */
    public static final int STATUS_CONNECTING = 1;
    /** 入室後に切断された（会議室がなくなった場合も） */
    public static final int STATUS_DISCONNECTED = 2;
    /** 接続済み（入室情報待ち） */
    public static final int STATUS_OPENED = 3;
    /** 入室済み */
    public static final int STATUS_ENTERED = 4;
    /** 入室前に切断された（入室失敗） */
    public static final int STATUS_ENTRY_FAILED = 5;

    /** サーバが「会議室がない」ときに使うクローズコード */
    private static final int CLOSE_NO_MEETING = 4004;
    /** HTTPの応答を待つ時間 */
    private static final long HTTP_TIMEOUT_MILLIS = 20000;

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static MeetingManager instance;

    /**
     * The connection in use. Each MeetingClient compares itself with this field, so events from a
     * connection replaced by join are dropped.
     */
    private MeetingClient client;
    /**
     * One of the STATUS_ constants, written both by caller threads and by the WebSocket callbacks.
     */
    private volatile int status = STATUS_NONE;
    /**
     * Set by join and then overridden by the owner value in the server's meetinginfo; it decides
     * between sending and following.
     */
    private volatile boolean owner;
    /**
     * While true, a participant's content commands go to lastMessage instead of to observers.
     */
    private volatile boolean paused;
    private volatile String skey;
    /**
     * -1 means no room: setJoinedMeetingId maps null to -1, and find treats -1 as not found.
     */
    private volatile int joinedMeetingId = -1;
    private volatile String joinedMeetingPassword;
    /**
     * Cached room details, dropped when the joined id moves to a different room.
     */
    private volatile MeetingDto joinedMeetingDto;
    /** 最後に受信したコンテンツのコマンド（一時停止の解除、再接続で反映する） */
    private volatile JSONObject lastMessage;

    private MeetingManager() {
    }

    public static synchronized MeetingManager getInstance() {
        if (instance == null) {
            instance = new MeetingManager();
        }
        return instance;
    }

    // ---- 状態 ----

    /**
     * 会議室に入室していて接続が開いているか。
     */
    public boolean isConnected() {
        // The field is read once, so the null check and isOpen see the same client even if join
        // swaps it in between.
        MeetingClient c = client;
        return status == STATUS_ENTERED && c != null && c.isOpen();
    }

    public boolean isOwner() {
        return owner;
    }

    public void setOwner(boolean owner) {
        this.owner = owner;
    }

    /**
     * 参加者（主催者以外）として入室中か。
     */
    public boolean isSubscribed() {
        return isConnected() && !owner;
    }

    /**
     * 主催者の操作を他の参加者に送れるか（主催者として入室中）。
     */
    public boolean isSendable() {
        return isConnected() && owner;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * 参加者の追従を一時停止・再開します。一時停止中に届いたコンテンツのコマンドは通知せずに最後の一つを保持し、
     * 再開したときにそれを反映します（主催者のいるページに戻る）。
     */
    public void setPaused(boolean paused) {
        // Only a true-to-false change counts as a resume. Example: paused=true then
        // setPaused(false) gives resumed=true and, for a connected participant, replays
        // lastMessage; calling setPaused(false) again replays nothing.
        boolean resumed = this.paused && !paused;
        this.paused = paused;
        if (resumed && isSubscribed()) {
            applyLastMessage();
        }
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSkey() {
        return skey;
    }

    public void setSkey(String skey) {
        this.skey = skey;
    }

    public int getJoinedMeetingId() {
        return joinedMeetingId;
    }

    public void setJoinedMeetingId(Integer meetingId) {
        // Null becomes -1. A cached dto for another room is discarded so that stale details are
        // not kept after switching rooms.
        this.joinedMeetingId = meetingId == null ? -1 : meetingId;
        MeetingDto dto = joinedMeetingDto;
        if (dto != null && dto.meetingId != joinedMeetingId) {
            joinedMeetingDto = null;
        }
    }

    public String getJoinedMeetingPassword() {
        return joinedMeetingPassword;
    }

    /**
     * 入室中の会議室（最後に取得した一覧と入室情報の内容）。わからない場合はnull。
     */
    public MeetingDto getJoinedMeetingDto() {
        return joinedMeetingDto;
    }

    /**
     * 一覧から入室中の会議室を探します。見つかった場合はそれを入室中の会議室として覚えます。
     */
    public MeetingDto getJoinedMeetingDto(List<MeetingDto> meetingList) {
        // When the room is not found, the cached dto is left as it was, so the last known details
        // survive a list that lacks the room.
        MeetingDto found = find(meetingList, joinedMeetingId);
        if (found != null) {
            joinedMeetingDto = found;
        }
        return found;
    }

    /**
     * 入室中の会議室が一覧にあるか。
     */
    public boolean isEntered(List<MeetingDto> meetingList) {
        // False when no room is joined (-1), or when the room is absent from the list or its entry
        // has isEmptyView set.
        return joinedMeetingId != -1 && find(meetingList, joinedMeetingId) != null;
    }

    private static MeetingDto find(List<MeetingDto> meetingList, int meetingId) {
        if (meetingList == null || meetingId == -1) {
            return null;
        }
        for (MeetingDto dto : meetingList) {
            // Null entries and entries with isEmptyView set are skipped; the first id match wins.
            if (dto != null && !dto.isEmptyView && dto.meetingId == meetingId) {
                return dto;
            }
        }
        return null;
    }

    // ---- HTTP ----

    /**
     * ログイン中のユーザのミーティング用セッションキーを取得して保持します。
     * @param renew trueの場合は新しいキーを発行させる
     */
    public String getSessionKey(boolean renew) throws Exception {
        // The sid from the cached member info identifies the logged-in user to the meeting server.
        String sid = ABVDataCache.getInstance().getMemberInfo().sid;
        // renew is sent as 1 or left out entirely, because request drops parameters whose value is
        // null.
        JSONObject json = request("skey", "sid", sid, "renew", renew ? "1" : null);
        skey = json.getString("skey");
        return skey;
    }

    /**
     * 保持しているセッションキーが無効になっていれば新しく取得します。
     * @return 新しく取得した場合はそのキー、有効なままならnull
     */
    public String refreshSkeyIfInvalid() throws Exception {
        // With no key held, a key is fetched without asking for a new one.
        if (skey == null) {
            return getSessionKey(false);
        }
        try {
            // Only a 401 from check triggers a renewed key; network and server failures propagate
            // to the caller.
            request("check", "skey", skey);
            return null;
        } catch (HttpUnauthorizedException e) {
            Logger.i(TAG, "skey is invalid. renew it.");
            return getSessionKey(true);
        }
    }

    /**
     * 会議室の一覧を取得します。
     * @throws HttpUnauthorizedException セッションキーが無効な場合
     */
    public List<MeetingDto> getMeetingList(String skey) throws Exception {
        JSONObject json = request("list", "skey", skey);
        List<MeetingDto> list = new ArrayList<MeetingDto>();
        // A missing meetingList gives an empty list, not an error. meetingId is required for each
        // item, while the other fields fall back to defaults such as type 2 and attendees 0.
        JSONArray array = json.optJSONArray("meetingList");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.getJSONObject(i);
                MeetingDto dto = new MeetingDto();
                dto.meetingId = item.getInt("meetingId");
                dto.type = item.optInt("type", 2);
                dto.title = item.optString("title", null);
                dto.ownerLoginId = item.optString("ownerLoginId", null);
                dto.ownerName = item.optString("ownerName", null);
                dto.attendees = item.optInt("attendees", 0);
                dto.presenterskey = item.optString("presenterskey", null);
                dto.appversion = item.optString("appversion", null);
                // createDate is read as UTC text in the yyyy-MM-dd HH:mm:ss layout.
                dto.createDate = DateTimeUtil.toDate(item.optString("createDate", null), "UTC", "yyyy-MM-dd HH:mm:ss");
                list.add(dto);
            }
        }
        // As a side effect, the cached joined-room details are refreshed from this list.
        getJoinedMeetingDto(list);
        return list;
    }

    /**
     * 会議室を作成します。
     * @param password 空またはnullの場合はパスワードなしの会議室
     * @return 作成した会議室のID
     */
    public Integer createMeeting(String skey, String title, String password) throws Exception {
        // An empty password becomes null, so it is left out of the query.
        JSONObject json = request("create", "skey", skey, "title", title,
                "password", password == null || password.isEmpty() ? null : password, "appversion", MEETING_VERSION);
        // getInt throws JSONException if the response has no meetingId.
        return json.getInt("meetingId");
    }

    /**
     * 会議室を削除します（作成者のみ）。入室中の参加者は切断されます。
     */
    public void deleteMeeting(int meetingId, String skey) throws Exception {
        request("delete", "skey", skey, "meetingId", String.valueOf(meetingId));
    }

    /**
     * ミーティングのAPIを呼び、応答のJSONを返します。通信はワーカースレッドで行い、最大20秒待ちます。
     * @param params 名前と値の並び（値がnullのものは送らない）
     */
    private JSONObject request(String api, String... params) throws Exception {
        ABVEnvironment env = ABVEnvironment.getInstance();
        // Fails early when the adapter reports no network; if no adapter is set, this check is
        // skipped.
        if (env.networkAdapter != null && !env.networkAdapter.isNetworkConnected()) {
            throw new NetworkDisconnectedException();
        }
        if (env.websocketServerHttpUrl == null) {
            throw new IllegalStateException("websocketServerHttpUrl is not set.");
        }
        // Example: a base of host/ws/ is trimmed to host/ws, and /meeting/check plus the query is
        // appended to it.
        StringBuilder url = new StringBuilder(trimSlash(env.websocketServerHttpUrl)).append("/meeting/").append(api);
        appendQuery(url, params);
        final URL target = new URL(url.toString());
        Logger.d(TAG, "call meeting api : %s", api);

        // The GET runs on the shared executor so the caller's wait can be bounded by
        // HTTP_TIMEOUT_MILLIS.
        Future<HttpResponse> future = CommonExecutor.submit(new Callable<HttpResponse>() {
            @Override
            public HttpResponse call() throws IOException {
                return HttpRequestSender.get(target);
            }
        });
        HttpResponse response;
        try {
            // On timeout the task is cancelled with interruption. A timeout, like an IOException
            // inside the task, is reported as NetworkDisconnectedException.
            response = future.get(HTTP_TIMEOUT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            future.cancel(true);
            throw new NetworkDisconnectedException("server is disconnected.", e);
        } catch (ExecutionException e) {
            throw new NetworkDisconnectedException("server is disconnected.", e.getCause());
        }

        JSONObject json = null;
        // A body that is not JSON is only logged; the status checks below then choose the
        // exception.
        if (response.httpResponseBody != null) {
            try {
                json = new JSONObject(response.httpResponseBody);
            } catch (JSONException e) {
                Logger.w(TAG, "invalid response of " + api, e);
            }
        }
        // 401 is checked before the generic error so that refreshSkeyIfInvalid can recognise an
        // invalid key; the server's errorMessage is used when present.
        if (response.httpResponseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new HttpUnauthorizedException(json == null ? "unauthorized" : json.optString("errorMessage", "unauthorized"));
        }
        // Any other status, or a 200 without parseable JSON, becomes a ServerException carrying
        // the HTTP code.
        if (response.httpResponseCode != HttpURLConnection.HTTP_OK || json == null) {
            throw new ServerException(response.httpResponseCode,
                    json == null ? "server error " + response.httpResponseCode : json.optString("errorMessage", "server error"));
        }
        return json;
    }

    private static void appendQuery(StringBuilder url, String... params) throws UnsupportedEncodingException {
        char separator = '?';
        // Walks name/value pairs: a trailing name without a value is ignored, and a null value is
        // skipped without using up the separator. Example: (a,1,b,null,c,x y) gives ?a=1&c=x+y.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] == null) {
                continue;
            }
            url.append(separator).append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
            separator = '&';
        }
    }

    private static String trimSlash(String url) {
        // Removes one trailing slash only.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    // ---- WebSocket ----

    /**
     * 会議室に入室します。接続は非同期で、入室できたら "onOpen:"、できなければ "onClose:" が通知されます。
     * 接続中の会議室があれば先に閉じます。
     */
    public void join(int meetingId, String skey, String password, boolean isOwner) throws Exception {
        ABVEnvironment env = ABVEnvironment.getInstance();
        if (env.networkAdapter != null && !env.networkAdapter.isNetworkConnected()) {
            throw new NetworkDisconnectedException();
        }
        if (env.websocketServerWsUrl == null) {
            throw new IllegalStateException("websocketServerWsUrl is not set.");
        }
        // The socket URL carries the room, the key and the optional password as query parameters
        // on the root path.
        StringBuilder url = new StringBuilder(trimSlash(env.websocketServerWsUrl)).append('/');
        appendQuery(url, "meetingId", String.valueOf(meetingId), "skey", skey,
                "password", password == null || password.isEmpty() ? null : password);

        // The URI is built before any state changes, so a bad URL leaves the current connection
        // and fields untouched.
        MeetingClient newClient = new MeetingClient(new URI(url.toString()));
        MeetingClient oldClient;
        // Once client is swapped, the old client's callbacks fail isCurrent and are ignored.
        synchronized (this) {
            oldClient = client;
            client = newClient;
            this.skey = skey;
            setJoinedMeetingId(meetingId);
            joinedMeetingPassword = password;
            owner = isOwner;
            paused = false;
            lastMessage = null;
            status = STATUS_CONNECTING;
        }
        // The old connection is closed after the swap, so its onClose does not report a disconnect
        // for the new room.
        if (oldClient != null) {
            oldClient.close();
        }
        Logger.i(TAG, "join meetingId=%s isOwner=%s", meetingId, isOwner);
        // Returns before the handshake finishes.
        newClient.connect();
    }

    /**
     * 会議室から退室します（正常切断 1000）。
     */
    public void close() {
        MeetingClient c = client;
        paused = false;
        lastMessage = null;
        // With no client, the status is reset and no notification is sent.
        if (c == null) {
            status = STATUS_NONE;
            return;
        }
        // Marks the close as requested, so onClose reports STATUS_NONE instead of DISCONNECTED or
        // ENTRY_FAILED.
        c.closing = true;
        int s = status;
        if (s == STATUS_DISCONNECTED || s == STATUS_ENTRY_FAILED) {
            // 既に切断済みの接続は onClose が来ないのでここで状態を戻して通知する
            status = STATUS_NONE;
            notifyRemote("onClose:1000;" + STATUS_NONE);
            return;
        }
        // The status change and the observer notification come later from onClose.
        c.close(CloseFrame.NORMAL);
    }

    /**
     * コマンドを会議室の他の参加者に送ります。
     * json の項目に cmd、contentId と pageNumber（null は -1）、objectId（null でなければ）を加えて送ります。
     */
    public void sendWs(String cmd, Long contentId, Integer pageNumber, Long objectId, JSONObject json) {
        JSONObject message = new JSONObject();
        if (json != null) {
            // The caller's fields are copied first, so cmd, contentId, pageNumber and objectId set
            // below overwrite keys with the same names.
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                message.put(key, json.get(key));
            }
        }
        message.put("cmd", cmd);
        // コンテンツとページは必ず付ける（ないときは -1）
        message.put("contentId", contentId == null ? -1L : contentId.longValue());
        message.put("pageNumber", pageNumber == null ? -1 : pageNumber.intValue());
        if (objectId != null) {
            message.put("objectId", objectId.longValue());
        }
        // When the connection is not open, the message is logged and dropped; nothing is queued.
        MeetingClient c = client;
        if (c == null || !c.isOpen()) {
            Logger.w(TAG, "[sendWs] not connected. %s", message);
            return;
        }
        Logger.v(TAG, "[sendWs] %s", message);
        c.send(message.toString());
    }

    /**
     * 最後に受信したコンテンツのコマンドをもう一度通知します（バックグラウンドのスレッドから）。
     */
    public void applyLastMessage() {
        // Nothing happens if no content command has arrived since the last join or close.
        final JSONObject message = lastMessage;
        if (message == null) {
            return;
        }
        // Posted to the executor, so observers run off the caller's thread, after setPaused has
        // returned.
        CommonExecutor.execute(new Runnable() {
            @Override
            public void run() {
                notifyRemote(message);
            }
        });
    }

    private void notifyRemote(Object data) {
        // setChanged is needed on every call, because Observable.notifyObservers does nothing
        // unless the changed flag is set.
        setChanged();
        notifyObservers(data);
    }

    /**
     * Merges the meetinginfo into the cached room, starting a new dto when none is cached for that
     * id; absent fields keep their old values. It takes owner from the server, marks the client
     * entered, sets ENTERED, then notifies onOpen: with the handshake status followed by the info
     * object.
     */
    private void onEntered(MeetingClient c, JSONObject info) {
        int meetingId = info.optInt("meetingId", joinedMeetingId);
        MeetingDto dto = joinedMeetingDto;
        if (dto == null || dto.meetingId != meetingId) {
            dto = new MeetingDto();
            dto.meetingId = meetingId;
        }
        dto.title = info.optString("title", dto.title);
        dto.attendees = info.optInt("attendees", dto.attendees);
        dto.presenterskey = info.optString("presenterskey", dto.presenterskey);
        joinedMeetingDto = dto;
        owner = info.optBoolean("owner", owner);
        c.entered = true;
        status = STATUS_ENTERED;
        Logger.i(TAG, "entered meetingId=%s owner=%s", meetingId, owner);
        notifyRemote("onOpen:" + c.httpStatus);
        notifyRemote(info);
    }

    private void onCommand(JSONObject json) {
        // コンテンツを指すコマンドは再開・再接続のために覚えておく
        if (json.getLong("contentId") != -1L) {
            lastMessage = json;
            // A paused participant gets nothing now; the owner is never held back.
            if (paused && !owner) {
                Logger.v(TAG, "paused. keep %s", json);
                return;
            }
        }
        notifyRemote(json);
    }

    /**
     * 一つの接続。入室し直して別の接続に替わった後は、この接続の出来事は無視します。
     */
    private class MeetingClient extends WebSocketClient {
        /**
         * httpStatus comes from the handshake and is reported in onOpen:. entered gates the
         * delivery of commands. closing marks a close requested through close().
         */
        volatile short httpStatus;
        volatile boolean entered;
        volatile boolean closing;

        MeetingClient(URI uri) {
            super(uri);
            // Uses a 30-second interval for the library's lost-connection check.
            setConnectionLostTimeout(30);
        }

        private boolean isCurrent() {
            return client == this;
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            // Callbacks from a connection that join has replaced are ignored.
            if (!isCurrent()) {
                return;
            }
            httpStatus = handshake.getHttpStatus();
            // OPENED only; entry waits for the meetinginfo message.
            status = STATUS_OPENED;
        }

        @Override
        public void onMessage(String message) {
            if (!isCurrent()) {
                return;
            }
            JSONObject json;
            try {
                json = new JSONObject(message);
            } catch (JSONException e) {
                Logger.w(TAG, "invalid message: " + message, e);
                return;
            }
            Logger.v(TAG, "[onMessage] %s", json);
            // 受け手はコンテンツとページを必ず読むので、ないもの（入室情報など）は -1 にする
            if (!json.has("contentId")) {
                json.put("contentId", -1L);
            }
            if (!json.has("pageNumber")) {
                json.put("pageNumber", -1);
            }
            // meetinginfo completes entry. Other messages that arrive before it are dropped,
            // because entered is still false.
            if ("meetinginfo".equals(json.optString("cmd", null))) {
                onEntered(this, json);
            } else if (entered) {
                onCommand(json);
            }
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (!isCurrent()) {
                return;
            }
            int newStatus;
            // A requested close gives NONE, a loss after entry gives DISCONNECTED, and a loss
            // before entry gives ENTRY_FAILED. Example: if the server closes with 4004 after
            // entry, the status becomes 2 and observers receive onClose:4004;2.
            if (closing) {
                newStatus = STATUS_NONE;
            } else if (entered) {
                newStatus = STATUS_DISCONNECTED;
            } else {
                newStatus = STATUS_ENTRY_FAILED;
            }
            status = newStatus;
            if (code == CLOSE_NO_MEETING) {
                // 会議室がない（削除された）ので入り直す先もない
                setJoinedMeetingId(-1);
            }
            Logger.i(TAG, "[onClose] code=%s reason=%s remote=%s status=%s", code, reason, remote, newStatus);
            notifyRemote("onClose:" + code + ";" + newStatus);
        }

        @Override
        public void onError(Exception ex) {
            // Only logged; the status is not changed here.
            Logger.w(TAG, "[onError] " + ex, ex);
        }
    }
}
