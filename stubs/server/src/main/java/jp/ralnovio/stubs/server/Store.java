/*
 * Server replacement (a stand-in) for 001's servers: the store behind it, a data folder of JSON
 * files and content files (layout in the README, section "stubs/server"). What the server changes
 * (users after a password change or a lock, sessions, logs, backups, push messages, rooms,
 * meetings, shares) is written to the state folder, by default <dataDir>/state; a file there
 * takes the place of the data folder's file of the same name, so deleting the state folder
 * resets the server to its data.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

public class Store {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    public final Path dataDir;
    public final Path stateDir;

    public Store(Path dataDir, Path stateDir) throws IOException {
        this.dataDir = dataDir.toAbsolutePath();
        this.stateDir = stateDir.toAbsolutePath();
        Files.createDirectories(this.stateDir);
        if (!Files.isRegularFile(this.dataDir.resolve("site.json"))) {
            throw new IOException("not a data folder (site.json missing): " + this.dataDir);
        }
    }

    // ---- generic files ----

    /** Reads a JSON file: the state folder's copy when there is one, else the data folder's. */
    public synchronized Object read(String name, Object def) {
        Path p = stateDir.resolve(name);
        if (!Files.isRegularFile(p)) {
            p = dataDir.resolve(name);
        }
        if (!Files.isRegularFile(p)) {
            return def;
        }
        try {
            return Json.parse(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + p, e);
        }
    }

    public synchronized void write(String name, Object value) {
        Path p = stateDir.resolve(name);
        try {
            Files.createDirectories(p.getParent());
            Path tmp = p.resolveSibling(p.getFileName() + ".tmp");
            Files.write(tmp, Json.writePretty(value).getBytes(StandardCharsets.UTF_8));
            Files.move(tmp, p, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + p, e);
        }
    }

    /** Appends one record (one JSON line) to state/logs/<name>.jsonl. */
    public synchronized void appendLog(String name, Map<String, Object> record) {
        Path p = stateDir.resolve("logs").resolve(name + ".jsonl");
        try {
            Files.createDirectories(p.getParent());
            Files.write(p, (Json.write(record) + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new IllegalStateException("cannot write " + p, e);
        }
    }

    public Map<String, Object> site() {
        return Json.obj(read("site.json", null));
    }

    public String siteString(String key, String def) {
        String v = Json.str(site(), key);
        return v == null ? def : v;
    }

    public long siteLong(String key, long def) {
        return Json.num(site(), key, def);
    }

    /** The ids listed in a JSON array file (an array of objects), as mutable maps. */
    public List<Map<String, Object>> list(String name) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.list(read(name, new ArrayList<Object>()))) {
            out.add(Json.obj(o));
        }
        return out;
    }

    public Map<String, Object> map(String name) {
        Object o = read(name, null);
        return o == null ? new LinkedHashMap<String, Object>() : Json.obj(o);
    }

    // ---- users ----

    public synchronized Map<String, Object> user(String loginId) {
        return userWith("loginId", loginId);
    }

    public synchronized Map<String, Object> userById(long userId) {
        for (Map<String, Object> u : list("users.json")) {
            if (Json.num(u, "userId", -1) == userId) {
                return u;
            }
        }
        return null;
    }

    /** The user a partner app's session names (users.json "sessionKey"), or null. */
    public synchronized Map<String, Object> userBySessionKey(String sessionKey) {
        return userWith("sessionKey", sessionKey);
    }

    /** The user whose field has the value, or null. */
    private Map<String, Object> userWith(String field, String value) {
        if (value == null) {
            return null;
        }
        for (Map<String, Object> u : list("users.json")) {
            if (value.equals(Json.str(u, field))) {
                return u;
            }
        }
        return null;
    }

    /** Writes one user's changed fields back (state/users.json). */
    public synchronized void saveUser(Map<String, Object> user) {
        List<Map<String, Object>> users = list("users.json");
        for (int i = 0; i < users.size(); i++) {
            if (Json.str(users.get(i), "loginId").equals(Json.str(user, "loginId"))) {
                users.set(i, user);
            }
        }
        write("users.json", users);
    }

    public List<Long> userGroupIds(Map<String, Object> user) {
        List<Long> ids = new ArrayList<Long>();
        for (Object o : Json.list(user.get("groupIds"))) {
            ids.add(((Number) o).longValue());
        }
        return ids;
    }

    // ---- contents ----

    public Path contentsDir() {
        return dataDir.resolve("contents");
    }

    /** Every content's content.json (contents/<id>/content.json of the data and the state folder), by id order. */
    public List<Map<String, Object>> contents() {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        java.util.TreeSet<Long> ids = new java.util.TreeSet<Long>();
        for (Path root : new Path[] {contentsDir(), stateDir.resolve("contents")}) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            try (java.util.stream.Stream<Path> s = Files.list(root)) {
                s.filter(Files::isDirectory).forEach(d -> ids.add(idOf(d)));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        for (long id : ids) {
            Map<String, Object> c = content(id);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    /** The next free content id (for uploaded contents). */
    public synchronized long nextContentId() {
        long max = 0;
        for (Map<String, Object> c : contents()) {
            max = Math.max(max, Json.num(c, "contentId", 0));
        }
        return max + 1;
    }

    private static long idOf(Path dir) {
        try {
            return Long.parseLong(dir.getFileName().toString());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    public Map<String, Object> content(long contentId) {
        Path p = contentDir(contentId).resolve("content.json");
        if (!Files.isRegularFile(p)) {
            return null;
        }
        try {
            Map<String, Object> c = Json.parseObject(new String(Files.readAllBytes(p), StandardCharsets.UTF_8));
            c.put("contentId", contentId);
            return c;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A content's folder: the state folder's (uploaded contents) or the data folder's. */
    public Path contentDir(long contentId) {
        Path uploaded = stateDir.resolve("contents").resolve(String.valueOf(contentId));
        return Files.isDirectory(uploaded) ? uploaded : contentsDir().resolve(String.valueOf(contentId));
    }

    /** A content is shown to a user when it shares a group with him (or names none) and is in its delivery period. */
    public boolean visible(Map<String, Object> content, Map<String, Object> user, Date now) {
        List<Object> groups = Json.list(content.get("groupIds"));
        if (!groups.isEmpty()) {
            boolean shared = false;
            List<Long> mine = userGroupIds(user);
            for (Object g : groups) {
                if (mine.contains(((Number) g).longValue())) {
                    shared = true;
                    break;
                }
            }
            if (!shared) {
                return false;
            }
        }
        Date start = parseDate(Json.str(content, "deliveryStartDate"));
        Date end = parseDate(Json.str(content, "deliveryEndDate"));
        return (start == null || !now.before(start)) && (end == null || now.before(end));
    }

    // ---- dates (the server's zone is this JVM's, like the device's, unless site.json names "timeZone") ----

    public TimeZone zone() {
        String tz = siteString("timeZone", null);
        return tz == null ? TimeZone.getDefault() : TimeZone.getTimeZone(tz.replace(" ", ""));
    }

    /** The zone as the app reads it: "GMT +09:00", "GMT -05:30". */
    public String zoneText() {
        int minutes = zone().getOffset(System.currentTimeMillis()) / 60000;
        return String.format("GMT %s%02d:%02d", minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    public String format(Date d) {
        SimpleDateFormat f = new SimpleDateFormat(DATE_FORMAT);
        f.setTimeZone(zone());
        return f.format(d);
    }

    public String formatIn(Date d, String pattern, String zoneId) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone(zoneId));
        return f.format(d);
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" in the server zone, or with a ",GMT" suffix in GMT; null when blank or bad. */
    public Date parseDate(String s) {
        if (s == null || s.trim().isEmpty()) {
            return null;
        }
        String v = s.trim();
        TimeZone tz = zone();
        if (v.endsWith(",GMT")) {
            v = v.substring(0, v.length() - 4);
            tz = TimeZone.getTimeZone("GMT");
        }
        String pattern = v.length() <= 10 ? "yyyy-MM-dd" : DATE_FORMAT;
        SimpleDateFormat f = new SimpleDateFormat(pattern.replace('-', v.contains("/") ? '/' : '-'));
        f.setTimeZone(tz);
        f.setLenient(false);
        try {
            return f.parse(v);
        } catch (ParseException e) {
            return null;
        }
    }
}
