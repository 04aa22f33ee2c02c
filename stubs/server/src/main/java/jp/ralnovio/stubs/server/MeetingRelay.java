/*
 * Server replacement (a stand-in) for 001's servers: the meeting relay (viewer sync), the
 * protocol the app's MeetingManager is written to.
 *
 * HTTP, on the HTTP port under websocket_server_http_url (http://127.0.0.1:50080/acms) + "/meeting/".
 * Parameters as query or form; every reply is JSON with "httpStatus" and "presentTime"; an
 * error reply also has "errorMessage" (a text). 401 = the skey is not (or no longer) valid.
 *   skey?sid[&renew=1]     the meeting session key of the user logged in with sid (403 on a bad
 *                          sid): {"skey"}. The same key comes back until renew=1 makes a new one.
 *   check?skey             200 while the skey is valid, else 401
 *   list?skey              {"meetingList": [{"meetingId", "title", "type" (0 with a password,
 *                          2 open), "ownerLoginId", "ownerName", "createDate" (UTC,
 *                          "yyyy-MM-dd HH:mm:ss"), "attendees" (connected now), "presenterskey"
 *                          (the skey of the one who leads), "appversion"}]}  (fields of MeetingDto)
 *   create?skey&title[&password][&appversion]   {"meetingId"}; the creator leads
 *   delete?skey&meetingId  only the creator (403 else); the meeting's connections are closed
 *                          with code 4004
 *
 * WebSocket, ws://127.0.0.1:50081/?meetingId=<id>&skey=<skey>[&password=<pw>]
 *   A bad skey closes the connection at once with code 4001, an unknown meeting with 4004, a
 *   wrong password with 4003. Once in, the relay sends
 *     {"cmd":"meetinginfo","meetingId","title","owner":true|false,"attendees","presenterskey"}
 *   and then the leader's last content command, if any, so a late joiner lands on the same page.
 *   Each text message is a JSON object with "cmd" (as MeetingManager.sendWs builds it: cmd,
 *   contentId, pageNumber, objectId and the command's own fields). The relay adds
 *   "senderLoginId" and passes it to the other participants of the same meeting, except:
 *     presenterRequest  goes to the leader only; the relay sets "id" (the sender's skey) and
 *                       "loginId" (the sender's)
 *     approvalStatus    from the leader only, to the participant whose skey is "id"; with
 *                       "approved": true that participant becomes the leader
 *   The leader's other commands are kept as the meeting's last command (see above).
 * Meetings and skeys are kept in state/meetings.json and state/meetingKeys.json.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class MeetingRelay extends WebSocketServer {

    public static final int CLOSE_BAD_SKEY = 4001;
    public static final int CLOSE_BAD_PASSWORD = 4003;
    public static final int CLOSE_NO_MEETING = 4004;

    private final Store store;
    /** The last content command of each meeting's leader. */
    private final Map<Long, String> lastCommand = new LinkedHashMap<Long, String>();

    /** What a connection is attached to. */
    private static class Member {
        final long meetingId;
        final String skey;
        final String loginId;

        Member(long meetingId, String skey, String loginId) {
            this.meetingId = meetingId;
            this.skey = skey;
            this.loginId = loginId;
        }
    }

    public MeetingRelay(Store store, int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        this.store = store;
        setReuseAddr(true);
        setConnectionLostTimeout(30);
    }

    // ---- HTTP ----

    void http(AcmsHandler acms, Request req, String api) throws IOException {
        Map<String, Object> r;
        synchronized (store) {
            if (api.equals("skey")) {
                Map<String, Object> user = acms.user(req);
                r = acms.ok();
                r.put("skey", skeyOf(Json.str(user, "loginId"), "1".equals(req.get("renew"))));
                req.sendJson(200, r);
                return;
            }
            String loginId = loginOfSkey(req.get("skey"));
            if (loginId == null) {
                Map<String, Object> e = acms.base(401);
                e.put("errorMessage", "The session key is not valid.");
                throw new AcmsHandler.Reply(401, e);
            }
            switch (api) {
                case "check":
                    r = acms.ok();
                    break;
                case "list":
                    r = acms.ok();
                    r.put("meetingList", list());
                    break;
                case "create":
                    r = create(acms, req, loginId);
                    break;
                case "delete":
                    r = delete(acms, req, loginId);
                    break;
                default:
                    throw acms.notFound();
            }
        }
        req.sendJson(200, r);
    }

    private String skeyOf(String loginId, boolean renew) {
        Map<String, Object> keys = store.map("meetingKeys.json");
        String found = null;
        for (Map.Entry<String, Object> e : keys.entrySet()) {
            if (loginId.equals(e.getValue())) {
                found = e.getKey();
            }
        }
        if (found != null && !renew) {
            return found;
        }
        if (found != null) {
            keys.remove(found);
        }
        String skey = Long.toString(Math.abs(AcmsHandler.RANDOM.nextLong()), 36)
                + Long.toString(Math.abs(AcmsHandler.RANDOM.nextLong()), 36);
        keys.put(skey, loginId);
        store.write("meetingKeys.json", keys);
        return skey;
    }

    private String loginOfSkey(String skey) {
        if (skey == null) {
            return null;
        }
        Object o = store.map("meetingKeys.json").get(skey);
        return o == null ? null : o.toString();
    }

    private List<Object> list() {
        List<Object> out = new ArrayList<Object>();
        for (Map<String, Object> m : store.list("meetings.json")) {
            Map<String, Object> owner = store.user(Json.str(m, "ownerLoginId"));
            Map<String, Object> item = new LinkedHashMap<String, Object>(m);
            item.remove("password");
            item.put("type", m.get("password") == null ? 2L : 0L);
            item.put("ownerName", owner == null ? Json.str(m, "ownerLoginId") : Json.str(owner, "userName"));
            item.put("attendees", (long) members(Json.num(m, "meetingId", 0)).size());
            out.add(item);
        }
        return out;
    }

    private Map<String, Object> create(AcmsHandler acms, Request req, String loginId) {
        String title = acms.required(req, "title");
        List<Map<String, Object>> meetings = store.list("meetings.json");
        long id = Json.num(store.map("meetingCounter.json"), "last", 0) + 1;
        store.write("meetingCounter.json", Json.of("last", id));
        meetings.add(Json.of("meetingId", id, "title", title, "password", req.get("password"), "ownerLoginId", loginId,
                "createDate", store.formatIn(new Date(), Store.DATE_FORMAT, "UTC"),
                "presenterskey", skeyOf(loginId, false), "appversion", req.get("appversion")));
        store.write("meetings.json", meetings);
        Map<String, Object> r = acms.ok();
        r.put("meetingId", id);
        return r;
    }

    private Map<String, Object> delete(AcmsHandler acms, Request req, String loginId) {
        long id = req.getLong("meetingId", -1);
        List<Map<String, Object>> meetings = store.list("meetings.json");
        Map<String, Object> m = find(meetings, id);
        if (m == null) {
            throw acms.notFound();
        }
        if (!loginId.equals(Json.str(m, "ownerLoginId"))) {
            Map<String, Object> e = acms.base(403);
            e.put("errorMessage", "Only the creator can delete the meeting.");
            throw new AcmsHandler.Reply(403, e);
        }
        meetings.remove(m);
        store.write("meetings.json", meetings);
        synchronized (lastCommand) {
            lastCommand.remove(id);
        }
        for (WebSocket c : members(id)) {
            c.close(CLOSE_NO_MEETING, "meeting deleted");
        }
        return acms.ok();
    }

    private static Map<String, Object> find(List<Map<String, Object>> meetings, long id) {
        for (Map<String, Object> m : meetings) {
            if (Json.num(m, "meetingId", -1) == id) {
                return m;
            }
        }
        return null;
    }

    private List<WebSocket> members(long meetingId) {
        List<WebSocket> out = new ArrayList<WebSocket>();
        for (WebSocket c : getConnections()) {
            Member m = c.getAttachment();
            if (m != null && m.meetingId == meetingId && c.isOpen()) {
                out.add(c);
            }
        }
        return out;
    }

    // ---- WebSocket ----

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Map<String, String> q = query(handshake.getResourceDescriptor());
        Map<String, Object> meeting;
        String loginId;
        synchronized (store) {
            loginId = loginOfSkey(q.get("skey"));
            if (loginId == null) {
                conn.close(CLOSE_BAD_SKEY, "bad skey");
                return;
            }
            long id;
            try {
                id = Long.parseLong(q.get("meetingId"));
            } catch (RuntimeException e) {
                conn.close(CLOSE_NO_MEETING, "no meeting");
                return;
            }
            meeting = find(store.list("meetings.json"), id);
            if (meeting == null) {
                conn.close(CLOSE_NO_MEETING, "no meeting");
                return;
            }
            String password = Json.str(meeting, "password");
            if (password != null && !password.equals(q.get("password"))) {
                conn.close(CLOSE_BAD_PASSWORD, "bad password");
                return;
            }
        }
        long id = Json.num(meeting, "meetingId", 0);
        conn.setAttachment(new Member(id, q.get("skey"), loginId));
        boolean owner = q.get("skey").equals(Json.str(meeting, "presenterskey"));
        conn.send(Json.write(Json.of("cmd", "meetinginfo", "meetingId", id, "title", Json.str(meeting, "title"),
                "owner", owner, "attendees", (long) members(id).size(), "presenterskey", Json.str(meeting, "presenterskey"))));
        String last;
        synchronized (lastCommand) {
            last = lastCommand.get(id);
        }
        if (last != null && !owner) {
            conn.send(last);
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Member from = conn.getAttachment();
        if (from == null) {
            return;
        }
        Map<String, Object> json;
        try {
            json = Json.parseObject(message);
        } catch (IllegalArgumentException e) {
            return;
        }
        String cmd = Json.str(json, "cmd");
        if (cmd == null) {
            return;
        }
        Map<String, Object> meeting;
        synchronized (store) {
            List<Map<String, Object>> meetings = store.list("meetings.json");
            meeting = find(meetings, from.meetingId);
            if (meeting == null) {
                conn.close(CLOSE_NO_MEETING, "no meeting");
                return;
            }
            String presenter = Json.str(meeting, "presenterskey");
            json.put("senderLoginId", from.loginId);
            if (cmd.equals("presenterRequest")) {
                json.put("id", from.skey);
                json.put("loginId", from.loginId);
                sendTo(from.meetingId, presenter, Json.write(json));
                return;
            }
            if (cmd.equals("approvalStatus")) {
                if (!from.skey.equals(presenter)) {
                    return;
                }
                String target = Json.str(json, "id");
                if (Json.bool(json, "approved") && target != null) {
                    meeting.put("presenterskey", target);
                    store.write("meetings.json", meetings);
                }
                sendTo(from.meetingId, target, Json.write(json));
                return;
            }
            if (from.skey.equals(presenter)) {
                synchronized (lastCommand) {
                    lastCommand.put(from.meetingId, Json.write(json));
                }
            }
        }
        String text = Json.write(json);
        for (WebSocket c : members(from.meetingId)) {
            if (c != conn) {
                c.send(text);
            }
        }
    }

    private void sendTo(long meetingId, String skey, String text) {
        for (WebSocket c : members(meetingId)) {
            Member m = c.getAttachment();
            if (m.skey.equals(skey)) {
                c.send(text);
            }
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        conn.setAttachment(null);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onStart() {
    }

    private static Map<String, String> query(String resource) {
        Map<String, String> q = new LinkedHashMap<String, String>();
        String raw = URI.create(resource == null ? "/" : resource).getRawQuery();
        if (raw == null) {
            return q;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), java.nio.charset.StandardCharsets.UTF_8));
            }
        }
        return q;
    }
}
