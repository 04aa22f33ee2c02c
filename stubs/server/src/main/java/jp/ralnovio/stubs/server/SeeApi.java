/*
 * Server replacement (a stand-in) for 001's servers: the video-call room APIs under
 * /acms/{urlPath}/seeapi/ (all POST). Rooms live in rooms.json (state/rooms.json once changed):
 * [{seeRoomNumber, meetingId, type, creator (loginId), creatorUserId, userIds [..], createDate,
 * controlCenterFlg, entrants [loginIds]}]. A user sees the rooms he made or is invited to.
 * createSeeRoom answers "overUserCount" instead of a room when the invitees and the caller
 * outnumber site.json "maxRoomUsers" (default 10). seeRoomOpen (no sid; asked by the rooms' call
 * server, the VoIP engine stand-in) answers 200 while the room is open, else 404.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

class SeeApi extends SiteApi {

    SeeApi(AcmsHandler acms) {
        super(acms);
    }

    @Override
    void handle(Request req, String api) throws IOException {
        if (!api.equals("seeRoomOpen")) {
            super.handle(req, api);
            return;
        }
        synchronized (store) {
            room(store.list("rooms.json"), req);
        }
        req.sendJson(200, acms.ok());
    }

    @Override
    Map<String, Object> answer(Request req, String api, Map<String, Object> user) {
        switch (api) {
            case "createSeeRoom":
                return create(req, user);
            case "getSeeRoomList":
                return list(user);
            case "checkSeeRoom":
                return check(req, user);
            case "sendPushMessageForSeeRoom":
                return push(req, user);
            case "closeSeeRoom":
                return close(req, user);
            case "checkControlCenterRoom":
                return controlCenter(user);
            default:
                throw acms.notFound();
        }
    }

    private boolean member(Map<String, Object> room, Map<String, Object> user) {
        if (Json.str(user, "loginId").equals(Json.str(room, "creator"))) {
            return true;
        }
        long uid = Json.num(user, "userId", -1);
        for (Object o : Json.list(room.get("userIds"))) {
            if (((Number) o).longValue() == uid) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> room(List<Map<String, Object>> rooms, Request req) {
        long number = req.getLong("seeRoomNumber", -1);
        for (Map<String, Object> room : rooms) {
            if (Json.num(room, "seeRoomNumber", -2) == number) {
                return room;
            }
        }
        throw acms.notFound();
    }

    private Map<String, Object> create(Request req, Map<String, Object> user) {
        List<Object> ids = new ArrayList<Object>();
        for (String s : acms.required(req, "userIds").split(",")) {
            if (!s.trim().isEmpty()) {
                long id = Long.parseLong(s.trim());
                if (store.userById(id) == null) {
                    throw acms.badRequest("unknown user " + id);
                }
                ids.add(id);
            }
        }
        Map<String, Object> r = acms.ok();
        long max = store.siteLong("maxRoomUsers", 10);
        if (ids.size() + 1 > max) {
            r.put("overUserCount", (long) (ids.size() + 1 - max));
            return r;
        }
        List<Map<String, Object>> rooms = store.list("rooms.json");
        // room numbers are 11 digits from 8 (the app dials only those)
        long number = 80000000000L;
        for (Map<String, Object> room : rooms) {
            number = Math.max(number, Json.num(room, "seeRoomNumber", 0));
        }
        number++;
        List<Object> entrants = new ArrayList<Object>();
        entrants.add(Json.str(user, "loginId"));
        rooms.add(Json.of("seeRoomNumber", number, "meetingId", req.getLong("meetingId", 0), "type",
                req.getLong("type", 1), "creator", Json.str(user, "loginId"), "creatorUserId",
                Json.num(user, "userId", 0), "userIds", ids, "createDate", store.format(new Date()),
                "controlCenterFlg", req.getLong("controlCenterFlg", 0), "entrants", entrants));
        store.write("rooms.json", rooms);
        r.put("seeRoomNumber", number);
        return r;
    }

    private Map<String, Object> list(Map<String, Object> user) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> room : store.list("rooms.json")) {
            if (!member(room, user)) {
                continue;
            }
            Map<String, Object> creator = store.user(Json.str(room, "creator"));
            list.add(Json.of("seeRoomNumber", Json.num(room, "seeRoomNumber", 0), "meetingId",
                    Json.num(room, "meetingId", 0), "createDate", Json.str(room, "createDate"), "type",
                    Json.num(room, "type", 1), "creator", creator == null ? Json.str(room, "creator")
                            : Json.str(creator, "userName"),
                    "inviteesNumber", (long) Json.list(room.get("userIds")).size() + 1,
                    "entrantNumber", (long) Json.list(room.get("entrants")).size()));
        }
        Map<String, Object> r = acms.ok();
        r.put("seeRoomList", list);
        return r;
    }

    /** Enters the caller into the room; authorActiveFlg 1 while the room's creator is in it. */
    private Map<String, Object> check(Request req, Map<String, Object> user) {
        List<Map<String, Object>> rooms = store.list("rooms.json");
        Map<String, Object> room = room(rooms, req);
        if (!member(room, user)) {
            throw new AcmsHandler.Reply(403, acms.base(403));
        }
        List<Object> entrants = Json.list(room.get("entrants"));
        if (!entrants.contains(Json.str(user, "loginId"))) {
            entrants.add(Json.str(user, "loginId"));
            room.put("entrants", entrants);
            store.write("rooms.json", rooms);
        }
        Map<String, Object> r = acms.ok();
        r.put("authorActiveFlg", entrants.contains(Json.str(room, "creator")) ? 1L : 0L);
        return r;
    }

    private Map<String, Object> push(Request req, Map<String, Object> user) {
        Map<String, Object> room = room(store.list("rooms.json"), req);
        if (!member(room, user)) {
            throw new AcmsHandler.Reply(403, acms.base(403));
        }
        List<Object> to = new ArrayList<Object>();
        for (Object o : Json.list(room.get("userIds"))) {
            Map<String, Object> u = store.userById(((Number) o).longValue());
            if (u != null) {
                to.add(Json.str(u, "loginId"));
            }
        }
        List<Map<String, Object>> queue = store.list("pushMessages.json");
        queue.add(Json.of("seeRoomNumber", Json.num(room, "seeRoomNumber", 0), "pushSendLoginId",
                Json.str(user, "loginId"), "pushSendDate", store.format(new Date()), "to", to));
        store.write("pushMessages.json", queue);
        return acms.success();
    }

    /** The creator closes the room; anyone else only leaves it. */
    private Map<String, Object> close(Request req, Map<String, Object> user) {
        List<Map<String, Object>> rooms = store.list("rooms.json");
        Map<String, Object> room = room(rooms, req);
        if (!member(room, user)) {
            throw new AcmsHandler.Reply(403, acms.base(403));
        }
        if (Json.str(user, "loginId").equals(Json.str(room, "creator"))) {
            rooms.remove(room);
        } else {
            Json.list(room.get("entrants")).remove(Json.str(user, "loginId"));
        }
        store.write("rooms.json", rooms);
        return acms.success();
    }

    /** status 1 with the room when a control-center room (controlCenterFlg 1) of the user is open, else 0. */
    private Map<String, Object> controlCenter(Map<String, Object> user) {
        Map<String, Object> r = acms.ok();
        r.put("status", 0L);
        for (Map<String, Object> room : store.list("rooms.json")) {
            if (Json.num(room, "controlCenterFlg", 0) == 1 && member(room, user)) {
                r.put("status", 1L);
                r.put("seeRoomNumber", Json.num(room, "seeRoomNumber", 0));
                r.put("meetingId", Json.num(room, "meetingId", 0));
                break;
            }
        }
        return r;
    }

    /** abvapi/userGroupList: users and groups (all, or changed after "updateDate"). */
    Map<String, Object> userGroupList(Request req) {
        Date since = store.parseDate(req.get("updateDate"));
        List<Object> users = new ArrayList<Object>();
        for (Map<String, Object> u : store.list("users.json")) {
            Date changed = store.parseDate(Json.str(u, "updateDate"));
            if (since != null && changed != null && !changed.after(since)) {
                continue;
            }
            users.add(Json.of("userId", Json.num(u, "userId", 0), "userName", Json.str(u, "userName"),
                    "groupIdList", u.getOrDefault("groupIds", new ArrayList<Object>())));
        }
        List<Object> groups = new ArrayList<Object>();
        for (Map<String, Object> g : store.list("groups.json")) {
            Date changed = store.parseDate(Json.str(g, "updateDate"));
            if (since != null && changed != null && !changed.after(since)) {
                continue;
            }
            groups.add(Json.of("groupId", Json.num(g, "groupId", 0), "groupName", Json.str(g, "groupName"),
                    "parentGroupId", Json.num(g, "parentGroupId", 0), "groupLevel", Json.num(g, "groupLevel", 0)));
        }
        Map<String, Object> r = acms.ok();
        r.put("userList", users);
        r.put("groupList", groups);
        r.put("updateDate", store.format(new Date()));
        return r;
    }
}
