/*
 * Server replacement (a stand-in) for 001's servers: the content server under /acms on the HTTP
 * port. Paths (H = http://127.0.0.1:50080/acms, S = the site's URL path, "urlPath" in site.json):
 *   H/nuabvapi/{api}/          login (newAppStoreLogin, appStoreNewLogin, ktLogin: by a partner app's
 *                              session, users.json "sessionKey"), serverTime(Zone),
 *                              and every API when the app has no URL path
 *   H/S/abvapi/{api}/          the other content APIs (and enterpriseNewLogin, standByPic,
 *                              backgroundPic, getBackupFile)
 *   H/S/checkapi/{api}[/]      projects, tasks, push messages ("Check")
 *   H/S/shop/login/authByCheck/{sid}/{contentId}   the panorama editor (a page naming the content)
 *   H/S/seeapi/{api}/          video-call rooms
 *   H/S/dl/contentZipFile/getContentForAndroid/{contentId}/{sid}/{type}   content zips (Range ok)
 *   H/S/appdl/downloadApp/android/3/{sid}/{time}                         apps/<appLatestVersion>.apk
 *   H/S/reader/{download|contentVersion|log|enquete}                     reader edition site URLs
 *   H/S/open/getContentList/html/      the publisher's content list page (HTML; also over HTTPS)
 *   H/meeting/...              the meeting API (MeetingRelay)
 * Every JSON reply holds "httpStatus" (also the HTTP status) and "presentTime" (server zone,
 * "yyyy-MM-dd HH:mm:ss"). A missing, unknown or expired sid gets 403 (the app's checkSid reads
 * 400/403 as "sid rejected"). Login failures answer 403 with errorMessage [code] and a readable
 * loginErrorMessage: L001 wrong login id or password, L002 locked (after site "lockLimit"
 * failures, default 5, for "lockMinutes", default 30), then the site's contract: L010 frozen and
 * L009 ended (site "contractStatus" "frozen" or "ended"), L004 past its end ("contractEndDate");
 * then L008 account expired ("expiryDate"). A guest login ("guest" 1) is the site's "guestLoginId".
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Answers every request under /acms: route picks a handler from the path, and handlers either send
 * their own reply or throw a Reply, which handle turns into the JSON answer. Sessions, users,
 * contents and logs all live in the shared Store, and CheckApi and SeeApi get this handler so they
 * can use the same replies and sid checks.
 */
public class AcmsHandler implements HttpHandler {

    /**
     * One generator serves both the 32-hex-digit session ids in newSession and the share keys in
     * readerShareUrl.
     */
    static final SecureRandom RANDOM = new SecureRandom();

    final Store store;
    final ContentZips zips;
    final MeetingRelay meetings;
    private final CheckApi checkApi;
    private final SeeApi seeApi;

    public AcmsHandler(Store store, ContentZips zips, MeetingRelay meetings) {
        this.store = store;
        this.zips = zips;
        this.meetings = meetings;
        // Both helpers get this handler before its constructor returns, so they should not call
        // into it while being built.
        this.checkApi = new CheckApi(this);
        this.seeApi = new SeeApi(this);
    }

    /** An answer with a status and a JSON body, thrown from deep inside a handler. */
    static class Reply extends RuntimeException {
        /**
         * The status is sent as the HTTP status, while body carries the same number as
         * "httpStatus" because base puts it there.
         */
        final int status;
        final Map<String, Object> body;

        Reply(int status, Map<String, Object> body) {
            // Passing false for suppression and stack trace makes the throw cheap: a Reply is a
            // way to answer, not a failure, and handle never prints it.
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        // req stays null only when the Request constructor itself throws, which is why the generic
        // branch below checks it before answering with a body.
        Request req = null;
        try {
            req = new Request(exchange);
            route(req);
        } catch (Reply r) {
            // A Reply sends its own status and body, e.g. a 403 from user() becomes
            // {"httpStatus":403,"presentTime":...} with HTTP status 403.
            req.sendJson(r.status, r.body);
        } catch (Exception e) {
            // Any other exception, such as a NumberFormatException from a path segment, becomes a
            // 500 whose errorMessage list holds the exception's text.
            e.printStackTrace();
            Map<String, Object> body = base(500);
            body.put("errorMessage", list(String.valueOf(e)));
            if (req != null) {
                req.sendJson(500, body);
            } else {
                // With no Request there is no way to send JSON, so the answer is a bare 500 with
                // no body (-1 means no content).
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        }
    }

    /**
     * Example: "/acms/nuabvapi/checkSid/" is trimmed to "acms/nuabvapi/checkSid" and split into
     * [acms, nuabvapi, checkSid], so api gets the site from the "urlPath" parameter and the API
     * name "checkSid".
     */
    private void route(Request req) throws IOException {
        String[] seg = trim(req.path).split("/");
        // seg[0] == "acms"
        if (seg.length < 2) {
            throw notFound();
        }
        // A bare "/acms/nuabvapi" has only two segments, so it falls through to the length check
        // below and gets 404.
        if (seg[1].equals("nuabvapi") && seg.length >= 3) {
            api(req, req.get("urlPath"), join(seg, 2));
            return;
        }
        // Meeting paths are matched before the site check, so they carry no site segment.
        if (seg[1].equals("meeting")) {
            meetings.http(this, req, join(seg, 2));
            return;
        }
        if (seg.length < 3) {
            throw notFound();
        }
        String site = seg[1];
        // Only one site is served: the first segment must equal the site's "urlPath", or the whole
        // request is 404.
        if (!site.equals(store.siteString("urlPath", ""))) {
            throw notFound();
        }
        String kind = seg[2];
        // Everything after the kind is joined back with "/", so an API such as
        // "purchaseHistory/register" reaches api as one name.
        String rest = join(seg, 3);
        switch (kind) {
            case "abvapi":
                api(req, site, rest);
                return;
            case "checkapi":
                checkApi.handle(req, rest);
                return;
            case "shop":
                checkApi.panoEditor(req, rest);
                return;
            case "seeapi":
                seeApi.handle(req, rest);
                return;
            case "dl":
                // The download handlers get the raw segment array because they read the content
                // id, sid and type by position.
                download(req, seg);
                return;
            case "appdl":
                appDownload(req, seg);
                return;
            case "reader":
                new ReaderSite(this).handle(req, rest);
                return;
            case "open":
                new ReaderSite(this).publisherPage(req, rest);
                return;
            default:
                throw notFound();
        }
    }

    /**
     * Strips every leading and trailing slash, e.g. "//acms/x//" becomes "acms/x"; a doubled slash
     * inside the path stays and yields an empty segment after split.
     */
    private static String trim(String p) {
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return p;
    }

    /**
     * Rejoins segments from index from on; a from at or past the end gives "".
     */
    private static String join(String[] seg, int from) {
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < seg.length; i++) {
            sb.append(sb.length() > 0 ? "/" : "").append(seg[i]);
        }
        return sb.toString();
    }

    // ---- replies ----

    Map<String, Object> base(int status) {
        // LinkedHashMap keeps httpStatus and presentTime first in the JSON, in insertion order.
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        // Stored as a long, the number type the Json helpers read back; api reads it from here to
        // choose the HTTP status it sends.
        m.put("httpStatus", (long) status);
        m.put("presentTime", store.format(new Date()));
        return m;
    }

    Map<String, Object> ok() {
        return base(200);
    }

    Map<String, Object> success() {
        Map<String, Object> m = ok();
        m.put("result", "success");
        return m;
    }

    /**
     * Returns a growable ArrayList, so callers may add to the list after building it.
     */
    static List<Object> list(Object... items) {
        List<Object> l = new ArrayList<Object>();
        for (Object o : items) {
            l.add(o);
        }
        return l;
    }

    /**
     * Builds the Reply without throwing it; callers write "throw notFound()" so the compiler sees
     * that the branch ends.
     */
    Reply notFound() {
        return new Reply(404, base(404));
    }

    Reply badRequest(String message) {
        Map<String, Object> m = base(400);
        m.put("errorMessage", list(message));
        return new Reply(400, m);
    }

    /**
     * The code, such as "L001", goes in the errorMessage list, and the readable text goes in
     * loginErrorMessage.
     */
    Reply error(int status, String code, String message) {
        Map<String, Object> m = base(status);
        m.put("errorMessage", list(code));
        m.put("loginErrorMessage", message);
        return new Reply(status, m);
    }

    /**
     * Only a missing parameter fails with 400; an empty value passes.
     */
    String required(Request req, String name) {
        String v = req.get(name);
        if (v == null) {
            throw badRequest(name + " is required");
        }
        return v;
    }

    // ---- sessions ----

    /** The user of the request's sid; throws 403 when it is missing, unknown or expired. */
    Map<String, Object> user(Request req) {
        // Every API past the first switch in api goes through here, so a bad sid always answers
        // 403 before any work is done.
        Map<String, Object> u = userOfSid(req.get("sid"));
        if (u == null) {
            throw new Reply(403, base(403));
        }
        return u;
    }

    /**
     * synchronized, like newSession, so the read-modify-write of sessions.json by this handler
     * does not interleave between threads.
     */
    synchronized Map<String, Object> userOfSid(String sid) {
        if (sid == null) {
            return null;
        }
        Map<String, Object> sessions = store.map("sessions.json");
        Map<String, Object> s = sessions.containsKey(sid) ? Json.obj(sessions.get(sid)) : null;
        if (s == null) {
            return null;
        }
        // sessionHours defaults to 24, giving 86,400,000 ms; a session with no lastAccess counts
        // as 0 and is always expired.
        long idleLimit = store.siteLong("sessionHours", 24) * 3600_000L;
        long now = System.currentTimeMillis();
        if (now - Json.num(s, "lastAccess", 0) > idleLimit) {
            // An expired session is deleted at once, so a later call with the same sid finds
            // nothing.
            sessions.remove(sid);
            store.write("sessions.json", sessions);
            return null;
        }
        // lastAccess is written at most once a minute
        if (now - Json.num(s, "lastAccess", 0) > 60_000L) {
            // Example: a request 30 s after the last one writes nothing, while one 2 minutes later
            // stores the new time; the idle limit still counts from the stored value.
            s.put("lastAccess", now);
            store.write("sessions.json", sessions);
        }
        // The session keeps only the login id, so the user record returned is the current one from
        // the Store, not a copy taken at login.
        return store.user(Json.str(s, "loginId"));
    }

    synchronized String newSession(Map<String, Object> user, Request req) {
        // 16 random bytes become 32 lower-case hex characters.
        byte[] b = new byte[16];
        RANDOM.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) {
            sid.append(String.format("%02x", x & 0xff));
        }
        Map<String, Object> sessions = store.map("sessions.json");
        long now = System.currentTimeMillis();
        // Each login adds a new entry; sids from earlier logins of the same user stay valid until
        // their own idle limit passes.
        sessions.put(sid.toString(), Json.of("loginId", Json.str(user, "loginId"), "created", now,
                "lastAccess", now, "uid", req.get("uid")));
        store.write("sessions.json", sessions);
        return sid.toString();
    }

    /**
     * Upper-case hex, 32 characters; a failure to get MD5 is rethrown unchecked and ends as a 500
     * in handle.
     */
    static String md5Upper(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- the content APIs ----

    /** One content API; the app sends every API to nuabvapi when it has no URL path (one site here). */
    private void api(Request req, String site, String api) throws IOException {
        // The first switch holds the only APIs that need no sid: the logins and the server time;
        // every other name must pass user().
        switch (api) {
            case "newAppStoreLogin":
            case "appStoreNewLogin":
            case "enterpriseNewLogin":
            case "enterpriseLogin":
            case "ktLogin":
                login(req, site, api);
                return;
            case "serverTime":
            case "serverTimeZone":
                serverTime(req);
                return;
            default:
                break;
        }
        Map<String, Object> user = user(req);
        Map<String, Object> r;
        switch (api) {
            case "checkSid":
                r = ok();
                break;
            case "serviceOption":
                r = serviceOption();
                break;
            case "requirePasswordChange":
                r = ok();
                r.put("requirePasswordChange", requirePasswordChange(user));
                break;
            case "passwordChange":
                r = passwordChange(req, user);
                break;
            case "updateDeviceToken":
                // The token is stored even when the parameter is absent, which stores null.
                user.put("deviceToken", req.get("deviceToken"));
                user.put("deviceTokenUpdated", store.format(new Date()));
                store.saveUser(user);
                r = ok();
                break;
            case "getAuthLevel":
                r = ok();
                // A user without "authLevel" is answered with 3.
                r.put("authLevel", Json.num(user, "authLevel", 3));
                break;
            case "appLatestVersion":
                r = ok();
                r.put("appLatestVersion", store.siteString("appLatestVersion", null));
                break;
            case "dashboard":
                r = ok();
                r.put("dashboardList", store.read("dashboard.json", new ArrayList<Object>()));
                break;
            case "group":
                r = groups(user);
                break;
            case "category":
                r = categories(req);
                break;
            case "contentVersion":
                r = contentVersion(req, user);
                break;
            case "contentSearch":
                r = contentSearch(req, user);
                break;
            case "contentCheckDeliverable":
                r = contentCheckDeliverable(req, user);
                break;
            case "contentDownloadLog":
            case "contentReadingLog":
            case "enqueteReply":
            case "uploadLogFile":
                r = log(req, user, api);
                break;
            case "getReaderShareUrl":
                r = readerShareUrl(req, user);
                break;
            case "contentRegist":
                r = contentRegist(req, user);
                break;
            case "scheduleList":
                // schedule sends its own answer, which may be a 304 with no JSON, so this case
                // returns instead of reaching sendJson.
                schedule(req);
                return;
            case "getWeather":
                r = weather(req);
                break;
            case "standByPic":
            case "backgroundPic":
                picture(req, api);
                return;
            case "getBackupFileList":
            case "uploadBackupFile":
            case "notifyBackupStart":
            case "notifyBackupFinish":
                // A new Backups is made on each call, so it holds no state between requests beyond
                // what it keeps in the Store.
                r = new Backups(this).handle(req, user, api);
                break;
            case "getBackupFile":
                new Backups(this).download(req, user);
                return;
            case "userGroupList":
                r = seeApi.userGroupList(req);
                break;
            case "addMemberGroup":
                r = addMemberGroup(req, user);
                break;
            case "contentSet":
                r = ok();
                r.put("allSubscriptionList", new ArrayList<Object>());
                break;
            case "purchaseHistory/restore":
                r = ok();
                r.put("purchaseHistoryList", new ArrayList<Object>());
                break;
            case "purchaseHistory/register":
                // Records a copy of every request parameter under the purchaseHistory log; nothing
                // is checked or bought.
                store.appendLog("purchaseHistory", Json.of("loginId", Json.str(user, "loginId"),
                        "params", new LinkedHashMap<String, Object>(req.params), "date", store.format(new Date())));
                r = ok();
                break;
            case "checkSendLogFile":
                r = ok();
                r.put("logSendFlg", Json.num(user, "logSendFlg", 0));
                break;
            default:
                throw notFound();
        }
        // The HTTP status comes from the body's "httpStatus" (200 from ok()), so both always
        // agree.
        req.sendJson((int) Json.num(r, "httpStatus", 200), r);
    }

    // ---- login ----

    private void login(Request req, String site, String api) throws IOException {
        // The site is checked only when known; on nuabvapi it comes from the optional "urlPath"
        // parameter, and when that is absent any site is accepted.
        if (site != null && !site.equals(store.siteString("urlPath", ""))) {
            throw error(403, "L001", "The URL path, login ID or password is wrong.");
        }
        String loginId = req.get("loginId");
        String password = req.params.get("password");
        // A guest login uses the site's "guestLoginId" and drops any password sent, so the
        // password check below is skipped.
        if ("1".equals(req.get("guest"))) {
            loginId = store.siteString("guestLoginId", null);
            password = null;
        }
        // the KT login (session edition) sends the partner app's session as "authKey" (it names the
        // user: users.json "sessionKey") and the device's push token as "deviceToken"
        boolean session = api.equals("ktLogin");
        // For ktLogin the user is found by session key alone, and the password check below is
        // skipped too.
        Map<String, Object> user = session ? store.userBySessionKey(req.get("authKey")) : store.user(loginId);
        if (user == null) {
            throw error(403, "L001", "The URL path, login ID or password is wrong.");
        }
        long limit = store.siteLong("lockLimit", 5);
        long now = System.currentTimeMillis();
        long lockedUntil = Json.num(user, "lockedUntil", 0);
        // The lock is checked before the password, so while lockedUntil lies ahead even the right
        // password gets L002.
        if (lockedUntil > now) {
            throw error(403, "L002", "The account is locked after too many wrong passwords.");
        }
        boolean guest = "1".equals(req.get("guest"));
        if (!guest && !session && (password == null || !password.equals(Json.str(user, "password")))) {
            // Example with lockLimit 5: the fourth wrong password saves count 4 and answers L001;
            // the fifth reaches 5, sets lockedUntil to now plus lockMinutes (default 30) minutes,
            // resets the count to 0 and answers L002.
            long count = Json.num(user, "invalidPasswordCount", 0) + 1;
            user.put("invalidPasswordCount", count);
            if (count >= limit) {
                user.put("lockedUntil", now + store.siteLong("lockMinutes", 30) * 60_000L);
                user.put("invalidPasswordCount", 0L);
                store.saveUser(user);
                throw error(403, "L002", "The account is locked after too many wrong passwords.");
            }
            store.saveUser(user);
            throw error(403, "L001", "The URL path, login ID or password is wrong.");
        }
        // Contract checks come after the credentials and stop at the first hit, in this order:
        // frozen, ended, end date reached, then the account's own expiry.
        String contract = store.siteString("contractStatus", "active");
        if (contract.equals("frozen")) {
            throw error(403, "L010", "The contract is frozen.");
        }
        if (contract.equals("ended")) {
            throw error(403, "L009", "The contract has ended.");
        }
        Date contractEnd = store.parseDate(store.siteString("contractEndDate", null));
        // !before means the end instant itself already fails: at exactly contractEndDate the
        // answer is L004.
        if (contractEnd != null && !new Date().before(contractEnd)) {
            throw error(403, "L004", "The contract has expired.");
        }
        Date expiry = store.parseDate(Json.str(user, "expiryDate"));
        if (expiry != null && !new Date().before(expiry)) {
            throw error(403, "L008", "The account has expired.");
        }
        // Only a full success clears the failure count and the lock, so failures of a non-locking
        // streak carry over until then.
        user.put("invalidPasswordCount", 0L);
        user.remove("lockedUntil");
        user.put("lastLoginDate", store.format(new Date()));
        // The stored push token is replaced only when the login sends one.
        if (req.get("deviceToken") != null) {
            user.put("deviceToken", req.get("deviceToken"));
        }
        store.saveUser(user);
        Map<String, Object> r = success();
        // The session is created after the user is saved, so the sid always names a user whose
        // record is already stored.
        r.put("sid", newSession(user, req));
        r.put("userName", Json.str(user, "userName"));
        r.put("userId", Json.num(user, "userId", 0));
        r.put("requirePasswordChange", requirePasswordChange(user));
        // projectAuthLevel and workerCode appear in the answer only for users whose record has
        // them.
        if (user.containsKey("projectAuthLevel")) {
            r.put("projectAuthLevel", Json.num(user, "projectAuthLevel", 0));
        }
        if (user.containsKey("workerCode")) {
            r.put("workerCode", Json.str(user, "workerCode"));
        }
        req.sendJson(200, r);
    }

    /** 1: the password was never changed (first login), 2: older than site "passwordDays", else 0. */
    long requirePasswordChange(Map<String, Object> user) {
        // With no change date, 1 is answered only when the user has "mustChangePassword";
        // otherwise 0. Example with passwordDays 90: a change 91 days ago gives 2, while
        // passwordDays 0 turns the age rule off.
        Date changed = store.parseDate(Json.str(user, "passwordChangeDate"));
        if (changed == null) {
            return Json.bool(user, "mustChangePassword") ? 1 : 0;
        }
        long days = store.siteLong("passwordDays", 0);
        if (days > 0 && System.currentTimeMillis() - changed.getTime() > days * 86_400_000L) {
            return 2;
        }
        return 0;
    }

    /**
     * Failures still answer HTTP 200, with result "failure" and a code: P_OLD_PASSWORD for a wrong
     * login id or old password, P_NEW_PASSWORD for a new one shorter than passwordMinLength
     * (default 4) or equal to the old one.
     */
    private Map<String, Object> passwordChange(Request req, Map<String, Object> user) {
        String loginId = req.get("loginId");
        String oldPassword = req.params.get("password");
        String newPassword = req.params.get("newPassword");
        Map<String, Object> r = ok();
        if ((loginId != null && !loginId.equals(Json.str(user, "loginId")))
                || oldPassword == null || !oldPassword.equals(Json.str(user, "password"))) {
            r.put("result", "failure");
            r.put("errorMessage", list("P_OLD_PASSWORD"));
            return r;
        }
        if (newPassword == null || newPassword.length() < store.siteLong("passwordMinLength", 4)
                || newPassword.equals(oldPassword)) {
            r.put("result", "failure");
            r.put("errorMessage", list("P_NEW_PASSWORD"));
            return r;
        }
        user.put("password", newPassword);
        // Setting the change date and removing the flag makes requirePasswordChange answer 0 until
        // passwordDays passes again.
        user.put("passwordChangeDate", store.format(new Date()));
        user.remove("mustChangePassword");
        store.saveUser(user);
        r.put("result", "success");
        return r;
    }

    /**
     * Needs no sid: the "key" parameter must equal the upper-case MD5 computed here, or the answer
     * is 403.
     */
    private void serverTime(Request req) throws IOException {
        if (!md5Upper("ABook").equals(req.get("key"))) {
            throw new Reply(403, base(403));
        }
        Map<String, Object> r = ok();
        r.put("timeZone", store.zoneText());
        // presentTimeUTC is in UTC with a literal Z, while the presentTime from base stays in the
        // server's zone.
        r.put("presentTimeUTC", store.formatIn(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"));
        req.sendJson(200, r);
    }

    /**
     * Each key of the site's "serviceOptions" must be a number: {"12": 1} gives {serviceOptionId:
     * 12, val: "1"}, while a key that is not a number throws and ends as a 500.
     */
    private Map<String, Object> serviceOption() {
        List<Object> options = new ArrayList<Object>();
        Map<String, Object> map = Json.obj(store.site().get("serviceOptions"));
        if (map != null) {
            for (Map.Entry<String, Object> e : map.entrySet()) {
                options.add(Json.of("serviceOptionId", Long.parseLong(e.getKey()), "val", String.valueOf(e.getValue())));
            }
        }
        Map<String, Object> r = ok();
        r.put("serviceOptionList", options);
        return r;
    }

    // ---- groups, categories ----

    private Map<String, Object> groups(Map<String, Object> user) {
        // Every group is listed; userGroupFlg is 1 only for the user's own groups, which are also
        // returned as userGroupIds.
        List<Long> mine = store.userGroupIds(user);
        List<Object> groups = new ArrayList<Object>();
        for (Map<String, Object> g : store.list("groups.json")) {
            long id = Json.num(g, "groupId", 0);
            groups.add(Json.of("groupId", id, "groupName", Json.str(g, "groupName"),
                    "parentGroupId", Json.num(g, "parentGroupId", 0), "groupLevel", Json.num(g, "groupLevel", 0),
                    "userGroupFlg", mine.contains(id) ? 1L : 0L));
        }
        Map<String, Object> r = ok();
        r.put("groupList", groups);
        r.put("userGroupIds", new ArrayList<Object>(mine));
        return r;
    }

    /** The categories changed after "updateDate" (all when absent); deleted ones ("deleted": true) in categoryDelList. */
    private Map<String, Object> categories(Request req) {
        // An unparsable or missing updateDate gives since null, which means a full list.
        Date since = store.parseDate(req.get("updateDate"));
        List<Object> list = new ArrayList<Object>();
        List<Object> deleted = new ArrayList<Object>();
        for (Map<String, Object> c : store.list("categories.json")) {
            Date updated = store.parseDate(Json.str(c, "updateDate"));
            // A category with no updateDate counts as changed on every call.
            boolean changed = since == null || updated == null || updated.after(since);
            if (!changed) {
                continue;
            }
            if (Json.bool(c, "deleted")) {
                // Deleted ids are reported only on an update since a date; a full list simply
                // leaves them out.
                if (since != null) {
                    deleted.add(Json.num(c, "categoryId", 0));
                }
                continue;
            }
            Map<String, Object> out = Json.of("categoryId", Json.num(c, "categoryId", 0), "categoryName",
                    Json.str(c, "categoryName"), "dispOrder", Json.num(c, "dispOrder", 0),
                    "parentCategoryId", Json.num(c, "parentCategoryId", 0));
            if (c.containsKey("categoryLevel")) {
                out.put("categoryLevel", Json.num(c, "categoryLevel", 0));
            }
            list.add(out);
        }
        Map<String, Object> r = ok();
        r.put("categoryList", list);
        if (!deleted.isEmpty()) {
            r.put("categoryDelList", deleted);
        }
        // The app sends this value back as updateDate, so the next call returns only what changed
        // after this answer.
        r.put("updateDate", store.format(new Date()));
        return r;
    }

    /**
     * Finds the group by name, keeping the last match; otherwise it creates one with id max+1,
     * e.g. ids 1, 2 and 5 give 6, placed under the first listed group at level 1.
     */
    private Map<String, Object> addMemberGroup(Request req, Map<String, Object> user) {
        String name = required(req, "groupName");
        List<Map<String, Object>> groups = store.list("groups.json");
        Map<String, Object> found = null;
        long max = 0;
        for (Map<String, Object> g : groups) {
            max = Math.max(max, Json.num(g, "groupId", 0));
            if (name.equals(Json.str(g, "groupName"))) {
                found = g;
            }
        }
        if (found == null) {
            long root = groups.isEmpty() ? 0 : Json.num(groups.get(0), "groupId", 0);
            found = Json.of("groupId", max + 1, "groupName", name, "parentGroupId", root, "groupLevel", 1L);
            groups.add(found);
            store.write("groups.json", groups);
        }
        List<Object> mine = Json.list(user.get("groupIds"));
        // Membership is tested against the user's resolved group ids, so asking twice for the same
        // group adds it only once.
        if (!store.userGroupIds(user).contains(Json.num(found, "groupId", 0))) {
            mine.add(Json.num(found, "groupId", 0));
            user.put("groupIds", mine);
            store.saveUser(user);
        }
        Map<String, Object> r = ok();
        r.put("message", "success");
        return r;
    }

    // ---- contents ----

    static final String[] CONTENT_TYPES = {"pdf", "html", "image", "movie", "music", "other", "url", "", "enquete",
        "none", "exam", "quiz", "panoMovie", "panoImage", "objectvr"};

    /**
     * The index in CONTENT_TYPES is the code sent as contentType, e.g. "movie" gives 3; any type
     * not in the table gives 0, the same code as pdf.
     */
    static long contentTypeCode(String type) {
        for (int i = 0; i < CONTENT_TYPES.length; i++) {
            if (CONTENT_TYPES[i].equals(type)) {
                return i;
            }
        }
        return 0;
    }

    /**
     * One clock reading is used for the whole list, so every content is judged at the same
     * instant.
     */
    List<Map<String, Object>> visibleContents(Map<String, Object> user) {
        Date now = new Date();
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> c : store.contents()) {
            if (store.visible(c, user, now)) {
                out.add(c);
            }
        }
        return out;
    }

    /**
     * metaVersion and resourceVersion default to 1, matching the defaults used in the signature in
     * contentVersion.
     */
    private static Map<String, Object> versionEntry(Map<String, Object> c) {
        Map<String, Object> e = Json.of("contentId", Json.num(c, "contentId", 0), "metaVersion",
                Json.num(c, "metaVersion", 1), "resourceVersion", Json.num(c, "resourceVersion", 1),
                "contentType", contentTypeCode(Json.str(c, "contentType")), "readerShare", Json.num(c, "readerShare", 0));
        if (c.containsKey("contentNameKana")) {
            e.put("contentNameKana", Json.str(c, "contentNameKana"));
        }
        return e;
    }

    /**
     * The whole list of the user's contents with their versions, or 304 when the list is the one
     * sent with "lastFetchDate" (same ids and versions): the app deletes what the list lacks.
     */
    private Map<String, Object> contentVersion(Request req, Map<String, Object> user) {
        // The signature is "id:meta:resource," for each visible content, e.g. contents 5 (1,1) and
        // 7 (2,3) give "5:1:1,7:2:3,".
        List<Object> list = new ArrayList<Object>();
        List<Object> admin = new ArrayList<Object>();
        StringBuilder signature = new StringBuilder();
        for (Map<String, Object> c : visibleContents(user)) {
            list.add(versionEntry(c));
            signature.append(Json.num(c, "contentId", 0)).append(':').append(Json.num(c, "metaVersion", 1))
                    .append(':').append(Json.num(c, "resourceVersion", 1)).append(',');
            if (Json.bool(c, "adminContent")) {
                admin.add(Json.of("contentId", Json.num(c, "contentId", 0)));
            }
        }
        String loginId = Json.str(user, "loginId");
        Map<String, Object> fetches = store.map("contentVersionFetches.json");
        Map<String, Object> last = fetches.containsKey(loginId) ? Json.obj(fetches.get(loginId)) : null;
        String lastFetchDate = req.get("lastFetchDate");
        // 304 needs both: the client's lastFetchDate must equal the stored fetchDate, and the
        // signature must be unchanged. One record is kept per login id, so a fetch from another
        // device of the same user replaces it.
        if (last != null && lastFetchDate != null && lastFetchDate.equals(Json.str(last, "fetchDate"))
                && signature.toString().equals(Json.str(last, "signature"))) {
            throw new Reply(304, ok());
        }
        String fetchDate = store.format(new Date());
        // A new fetchDate is stored on every full answer, so the client must send back the latest
        // one to get a 304.
        fetches.put(loginId, Json.of("fetchDate", fetchDate, "signature", signature.toString()));
        store.write("contentVersionFetches.json", fetches);
        Map<String, Object> r = ok();
        r.put("contentList", list);
        if (!admin.isEmpty()) {
            r.put("contentListForAdmin", admin);
        }
        r.put("fetchDate", fetchDate);
        return r;
    }

    /**
     * The match is a lower-case substring over name, detail and tag joined by spaces; with no
     * searchText every visible content is returned.
     */
    private Map<String, Object> contentSearch(Request req, Map<String, Object> user) {
        String text = req.get("searchText");
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : visibleContents(user)) {
            String hay = (Json.str(c, "contentName") + " " + Json.str(c, "contentDetail") + " "
                    + Json.str(c, "tagName")).toLowerCase(Locale.ROOT);
            if (text == null || hay.contains(text.toLowerCase(Locale.ROOT))) {
                list.add(versionEntry(c));
            }
        }
        Map<String, Object> r = ok();
        r.put("contentList", list);
        return r;
    }

    /**
     * result says whether the content exists and is visible; comparisonResult is also "success"
     * only when the sent resourceVersion equals the stored one, and a missing one (-1) fails.
     */
    private Map<String, Object> contentCheckDeliverable(Request req, Map<String, Object> user) {
        Map<String, Object> c = store.content(req.getLong("contentId", -1));
        Map<String, Object> r = ok();
        boolean deliverable = c != null && store.visible(c, user, new Date());
        r.put("result", deliverable ? "success" : "failure");
        r.put("comparisonResult", deliverable
                && req.getLong("resourceVersion", -1) == Json.num(c, "resourceVersion", 1) ? "success" : "failure");
        return r;
    }

    /**
     * Each call appends one record: time received, login id, every parameter but sid, and for each
     * uploaded file its path relative to the state folder.
     */
    private Map<String, Object> log(Request req, Map<String, Object> user, String api) throws IOException {
        Map<String, Object> record = new LinkedHashMap<String, Object>();
        record.put("received", store.format(new Date()));
        record.put("loginId", Json.str(user, "loginId"));
        for (Map.Entry<String, String> e : req.params.entrySet()) {
            if (!e.getKey().equals("sid")) {
                record.put(e.getKey(), e.getValue());
            }
        }
        for (Map.Entry<String, Request.Part> e : req.files.entrySet()) {
            Path dir = store.stateDir.resolve("uploads").resolve(api);
            Files.createDirectories(dir);
            // The file name is "<millis>_<safe name>" under uploads/<api>, e.g.
            // uploads/uploadLogFile/1700000000000_log.txt.
            Path f = dir.resolve(System.currentTimeMillis() + "_" + safeName(e.getValue().fileName));
            Files.write(f, e.getValue().data);
            record.put(e.getKey(), store.stateDir.relativize(f).toString());
        }
        store.appendLog(api, record);
        // The answer is always success once the record is written; nothing in the record is
        // checked.
        Map<String, Object> r = success();
        return r;
    }

    /**
     * Every character outside letters, digits, dot, underscore and hyphen becomes "_", e.g. "my
     * file(1).pdf" gives "my_file_1_.pdf"; null or empty gives "file".
     */
    static String safeName(String name) {
        String n = name == null ? "file" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        return n.isEmpty() ? "file" : n;
    }

    private Map<String, Object> readerShareUrl(Request req, Map<String, Object> user) {
        long contentId = req.getLong("contentId", -1);
        Map<String, Object> c = store.content(contentId);
        // Refusal is a 400 with only loginErrorMessage, with no errorMessage code, unlike error().
        if (c == null || !store.visible(c, user, new Date()) || Json.num(c, "readerShare", 0) == 0) {
            Map<String, Object> r = base(400);
            r.put("loginErrorMessage", "This content can not be shared.");
            throw new Reply(400, r);
        }
        // The share key is a random long written in base 36; it is the last path part of the URL
        // sent back.
        String shareKey = Long.toString(Math.abs(RANDOM.nextLong()), 36);
        Map<String, Object> shares = store.map("shares.json");
        // dlCount starts at 0; the limits and password are stored as sent.
        shares.put(shareKey, Json.of("contentId", contentId, "loginId", Json.str(user, "loginId"),
                "validStartDate", req.get("validStartDate"), "validEndDate", req.get("validEndDate"),
                "maxDlCount", req.getLong("maxDlCount", 0), "password", req.get("password"), "dlCount", 0L));
        store.write("shares.json", shares);
        Map<String, Object> r = ok();
        r.put("url", "http://" + ServerMain.repositoryHost() + "/" + shareKey);
        return r;
    }

    /** An uploaded file becomes a new content (pdf, image, movie, music or other) of the uploader's groups. */
    private Map<String, Object> contentRegist(Request req, Map<String, Object> user) throws IOException {
        // The stored content gets the next content id; its name comes from the sanitized file
        // name.
        Request.Part file = req.files.get("formFile");
        if (file == null) {
            throw badRequest("formFile is required");
        }
        // Example: a record {"autoDeliveryFlag": 1} loses its spaces and matches, so the content
        // goes to the uploader's groups at once.
        boolean autoDelivery = req.get("record") != null && req.get("record").replace(" ", "").contains("\"autoDeliveryFlag\":1");
        long id = store.nextContentId();
        String name = safeName(file.fileName);
        String ext = name.contains(".") ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        // The type follows the extension, e.g. "Report.PDF" gives "pdf" and a layout {"pdfFile":
        // "Report.PDF"}, while "clip.mov" gives "movie" with "fileName".
        String type = ext.equals("pdf") ? "pdf" : ext.matches("png|jpe?g|gif") ? "image"
                : ext.matches("mp4|3gp|mov") ? "movie" : ext.matches("mp3|m4a|wav") ? "music" : "other";
        Path dir = store.stateDir.resolve("contents").resolve(String.valueOf(id));
        Files.createDirectories(dir.resolve("resources"));
        Files.write(dir.resolve("resources").resolve(name), file.data);
        Map<String, Object> layout = Json.of(type.equals("pdf") ? "pdfFile" : "fileName", name);
        Files.write(dir.resolve("resources").resolve(id + ".json"),
                Json.write(Json.of("contentType", type, "content", layout)).getBytes(StandardCharsets.UTF_8));
        String now = store.format(new Date());
        Map<String, Object> meta = Json.of("contentName", name, "contentType", type, "categoryId",
                store.siteLong("defaultCategoryId", 1), "metaVersion", 1L, "resourceVersion", 1L, "updateDate", now,
                "groupIds", autoDelivery ? user.get("groupIds") : list(), "uploadedBy", Json.str(user, "loginId"));
        if (!autoDelivery) {
            // Without auto delivery the content gets no groups and a delivery start far in the
            // future.
            meta.put("deliveryStartDate", "9999-12-31 00:00:00");
        }
        Files.write(dir.resolve("content.json"), Json.writePretty(meta).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> r = ok();
        r.put("message", "success");
        return r;
    }

    // ---- signage ----

    /** The schedule file (schedules.json) or 304 when it did not change since lastFetchDate. */
    private void schedule(Request req) throws IOException {
        // 304 only when both dates parse and schedules.json's updateDate is not after
        // lastFetchDate; otherwise all three lists are sent, empty when the file lacks them.
        Map<String, Object> s = store.map("schedules.json");
        Date updated = store.parseDate(Json.str(s, "updateDate"));
        Date since = store.parseDate(req.get("lastFetchDate"));
        if (since != null && updated != null && !updated.after(since)) {
            req.send(304, null, null);
            return;
        }
        Map<String, Object> r = ok();
        for (String k : new String[] {"scheduleList", "playList", "contentList"}) {
            r.put(k, s.containsKey(k) ? s.get(k) : new ArrayList<Object>());
        }
        r.put("fetchDate", store.format(new Date()));
        req.sendJson(200, r);
    }

    /** weather.json's days, dated from today on (the forecast of the stand-in is its data file). */
    private Map<String, Object> weather(Request req) {
        // Latitude and longitude must be sent but do not change the answer: every device gets the
        // same days.
        required(req, "latitude");
        required(req, "longitude");
        List<Object> days = new ArrayList<Object>();
        long day = 0;
        for (Map<String, Object> d : store.list("weather.json")) {
            Map<String, Object> out = new LinkedHashMap<String, Object>(d);
            // Entry n, counting from 0, gets dispOrder n+1 and the date today plus n days in the
            // server zone, e.g. three entries give today, tomorrow and the day after.
            out.put("dispOrder", day + 1);
            out.put("dispDate", store.formatIn(new Date(System.currentTimeMillis() + day * 86_400_000L),
                    "yyyy-MM-dd", store.zone().getID()));
            days.add(out);
            day++;
        }
        Map<String, Object> r = ok();
        r.put("weatherList", days);
        return r;
    }

    /** signage/standByPic_<type>.* or signage/backgroundPic_<type>.* (304 when not newer than lastFetchDate). */
    private void picture(Request req, String api) throws IOException {
        // type defaults to "1", so standByPic looks for a file named standByPic_1.<ext>; when
        // several match, the last one listed wins.
        Path dir = store.dataDir.resolve("signage");
        String type = req.get("type") == null ? "1" : req.get("type");
        Path found = null;
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> s = Files.list(dir)) {
                for (Path p : (Iterable<Path>) s::iterator) {
                    if (p.getFileName().toString().startsWith(api + "_" + type + ".")) {
                        found = p;
                    }
                }
            }
        }
        if (found == null) {
            throw notFound();
        }
        Date since = store.parseDate(req.get("lastFetchDate"));
        // Compares the file's modification time, not a stored date: a file not changed after
        // lastFetchDate answers 304.
        if (since != null && Files.getLastModifiedTime(found).toMillis() <= since.getTime()) {
            req.send(304, null, null);
            return;
        }
        req.send(200, Files.probeContentType(found), Files.readAllBytes(found));
    }

    // ---- downloads ----

    /** dl/contentZipFile/getContentForAndroid/{contentId}/{sid}/{type}: the zip, with HTTP Range. */
    private void download(Request req, String[] seg) throws IOException {
        // Segments by index: 3 contentZipFile, 4 getContentForAndroid, 5 content id, 6 sid, 7
        // type. The sid comes from the path, not a parameter, and an id or type that is not a
        // number ends as a 500.
        if (seg.length < 8 || !seg[3].equals("contentZipFile") || !seg[4].equals("getContentForAndroid")) {
            throw notFound();
        }
        long contentId = Long.parseLong(seg[5]);
        Map<String, Object> user = userOfSid(seg[6]);
        if (user == null) {
            throw new Reply(403, base(403));
        }
        Map<String, Object> c = store.content(contentId);
        if (c == null || !store.visible(c, user, new Date())) {
            throw notFound();
        }
        int type = Integer.parseInt(seg[7]);
        // Only type 2 is refused for paid contents; other types of the same content are still
        // served.
        if (type == 2 && Json.bool(c, "payFlg")) {
            // paid contents: the billing stand-in never buys, so no purchase is known here
            throw error(403, "L005", "This content has not been purchased.");
        }
        byte[] z = zips.zip(c, type, ContentZips.PREFIX);
        if (z == null) {
            throw notFound();
        }
        sendRange(req, z, "application/zip");
    }

    /**
     * Accept-Ranges is always sent. Example with 1000 bytes: "bytes=200-1999" is clamped to
     * 200-999 and sends 800 bytes as 206 "bytes 200-999/1000"; "bytes=1000-" answers 416; with no
     * Range the whole array is sent as 200.
     */
    static void sendRange(Request req, byte[] data, String type) throws IOException {
        String range = req.header("Range");
        req.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (range != null && range.startsWith("bytes=")) {
            String[] r = range.substring(6).split("-", -1);
            // An empty start counts as 0, so "bytes=-500" sends bytes 0 to 500.
            int from = r[0].isEmpty() ? 0 : Integer.parseInt(r[0].trim());
            int to = r.length > 1 && !r[1].trim().isEmpty() ? Integer.parseInt(r[1].trim()) : data.length - 1;
            if (from >= data.length || from > to) {
                req.exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                req.send(416, null, new byte[0]);
                return;
            }
            to = Math.min(to, data.length - 1);
            byte[] part = new byte[to - from + 1];
            System.arraycopy(data, from, part, 0, part.length);
            req.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            req.send(206, type, part);
            return;
        }
        req.send(200, type, data);
    }

    /**
     * appdl/downloadApp/android/3/{sid}/{time}: the app calls it with its sid and the time in the
     * places of app id and version; the answer is apps/<appLatestVersion>.apk of the data folder.
     */
    private void appDownload(Request req, String[] seg) throws IOException {
        // Segment 6 carries the sid, checked like any session; segments 7 and beyond are not read.
        if (seg.length < 8) {
            throw notFound();
        }
        if (userOfSid(seg[6]) == null) {
            throw new Reply(403, base(403));
        }
        // The file name is the site's appLatestVersion after safeName, e.g. "2.1.0" gives
        // apps/2.1.0.apk; without a matching file the answer is 404.
        Path apk = store.dataDir.resolve("apps").resolve(safeName(store.siteString("appLatestVersion", "")) + ".apk");
        if (!Files.isRegularFile(apk)) {
            throw notFound();
        }
        sendRange(req, Files.readAllBytes(apk), "application/vnd.android.package-archive");
    }
}
