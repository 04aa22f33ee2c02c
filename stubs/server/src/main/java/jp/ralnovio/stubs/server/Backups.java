/*
 * Server replacement (a stand-in) for 001's servers: a user's backups (memo, marking, bookmark
 * files) kept in state/backups/<loginId>/. notifyBackupStart opens a new set in
 * state/backups/<loginId>.new/, uploadBackupFile adds files to the open set (or to the kept set
 * when none is open), notifyBackupFinish makes the open set the kept one. getBackupFile sends a
 * kept file by its type: 1 ContentMemo.json, 2 Marking.json, 4 Bookmark.json.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

class Backups {

    private final AcmsHandler acms;
    private final Store store;

    Backups(AcmsHandler acms) {
        this.acms = acms;
        this.store = acms.store;
    }

    private Path kept(Map<String, Object> user) {
        return store.stateDir.resolve("backups").resolve(AcmsHandler.safeName(Json.str(user, "loginId")));
    }

    private Path open(Map<String, Object> user) {
        return store.stateDir.resolve("backups").resolve(AcmsHandler.safeName(Json.str(user, "loginId")) + ".new");
    }

    Map<String, Object> handle(Request req, Map<String, Object> user, String api) throws IOException {
        Map<String, Object> r;
        switch (api) {
            case "getBackupFileList":
                r = acms.ok();
                r.put("fileList", list(user));
                return r;
            case "notifyBackupStart":
                delete(open(user));
                Files.createDirectories(open(user));
                return acms.success();
            case "uploadBackupFile": {
                Request.Part part = req.files.get("formFile");
                if (part == null) {
                    throw acms.badRequest("formFile is required");
                }
                Path dir = Files.isDirectory(open(user)) ? open(user) : kept(user);
                Files.createDirectories(dir);
                Files.write(dir.resolve(AcmsHandler.safeName(part.fileName)), part.data);
                return acms.success();
            }
            case "notifyBackupFinish":
                if (!Files.isDirectory(open(user))) {
                    r = acms.ok();
                    r.put("result", "failure");
                    return r;
                }
                delete(kept(user));
                Files.move(open(user), kept(user));
                return acms.success();
            default:
                throw acms.notFound();
        }
    }

    private List<Object> list(Map<String, Object> user) throws IOException {
        List<Object> files = new ArrayList<Object>();
        if (!Files.isDirectory(kept(user))) {
            return files;
        }
        try (Stream<Path> s = Files.list(kept(user))) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                String name = p.getFileName().toString();
                files.add(Json.of("userName", Json.str(user, "userName"), "fileName", name, "filename", name,
                        "createDate", store.format(new Date(Files.getLastModifiedTime(p).toMillis())),
                        "size", Files.size(p)));
            }
        }
        return files;
    }

    void download(Request req, Map<String, Object> user) throws IOException {
        String type = acms.required(req, "fileType");
        String name = type.equals("1") ? "ContentMemo.json" : type.equals("2") ? "Marking.json"
                : type.equals("4") ? "Bookmark.json" : null;
        Path f = name == null ? null : kept(user).resolve(name);
        if (f == null || !Files.isRegularFile(f)) {
            throw acms.notFound();
        }
        req.send(200, "application/octet-stream", Files.readAllBytes(f));
    }

    static void delete(Path p) throws IOException {
        if (!Files.exists(p)) {
            return;
        }
        try (Stream<Path> s = Files.walk(p)) {
            List<Path> all = new ArrayList<Path>();
            s.forEach(all::add);
            for (int i = all.size() - 1; i >= 0; i--) {
                Files.delete(all.get(i));
            }
        }
    }
}
