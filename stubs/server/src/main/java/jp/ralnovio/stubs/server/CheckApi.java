/*
 * Server replacement (a stand-in) for 001's servers: the inspection ("Check") APIs under
 * /acms/{urlPath}/checkapi/. Projects, their tasks and worker groups live in projects.json
 * ({"projects": [...], "workerGroups": [...]}); a project is shown to the users sharing one of
 * its "groupIds" (all users when it names none). Task data sent by the app (taskData,
 * projectInspectData) is written back to state/projects.json, attached files to
 * state/taskfiles/<projectId>/<taskKey>/<type>/ (type 0 directions, 1 report); getTaskFile sends
 * them back by taskId and type. taskContentEntry makes a panorama project's photo its main content
 * (a panoImage content whose tour folder's index.html shows the photo); panoEditor answers the app's
 * panorama editor URL (shop/login/authByCheck/{sid}/{contentId}) with a page naming the content.
 * getPushMessage answers site.json's "fixPushMessages" (the fixed
 * texts offered for a push); sendPushMessage adds the message to the project's pushMessageList
 * and queues it for the project's users in state/pushMessages.json.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

class CheckApi extends SiteApi {

    CheckApi(AcmsHandler acms) {
        super(acms);
    }

    @Override
    Map<String, Object> answer(Request req, String api, Map<String, Object> user) throws IOException {
        Map<String, Object> r;
        switch (api) {
            case "projectList":
                return projectList(user);
            case "workerGroupList":
                r = acms.ok();
                r.put("groupList", store.map("projects.json").getOrDefault("workerGroups", new ArrayList<Object>()));
                return r;
            case "getProjectData":
            case "getProjectInspectData":
                return projectData(req, user);
            case "getTaskFile":
                taskFile(req, user);
                return null;
            case "taskData":
                return taskData(req, user);
            case "projectInspectData":
                return inspectData(req, user);
            case "sceneEntry":
                return sceneEntry(req, user);
            case "taskContentEntry":
                return taskContentEntry(req, user);
            case "getPushMessage":
                r = acms.ok();
                r.put("pushMessage", store.site().getOrDefault("fixPushMessages", new ArrayList<Object>()));
                return r;
            case "sendPushMessage":
                return sendPushMessage(req, user);
            default:
                throw acms.notFound();
        }
    }

    private Map<String, Object> data() {
        return store.map("projects.json");
    }

    private List<Map<String, Object>> projects(Map<String, Object> data) {
        List<Map<String, Object>> out = new ArrayList<Map<String, Object>>();
        for (Object o : Json.list(data.get("projects"))) {
            out.add(Json.obj(o));
        }
        return out;
    }

    private boolean visible(Map<String, Object> project, Map<String, Object> user) {
        List<Object> groups = Json.list(project.get("groupIds"));
        if (groups.isEmpty()) {
            return true;
        }
        List<Long> mine = store.userGroupIds(user);
        for (Object g : groups) {
            if (mine.contains(((Number) g).longValue())) {
                return true;
            }
        }
        return false;
    }

    private Map<String, Object> project(Map<String, Object> data, long projectId, Map<String, Object> user) {
        for (Map<String, Object> p : projects(data)) {
            if (Json.num(p, "projectId", -1) == projectId && visible(p, user)) {
                return p;
            }
        }
        throw acms.notFound();
    }

    private Map<String, Object> projectList(Map<String, Object> user) {
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> p : projects(data())) {
            if (!visible(p, user)) {
                continue;
            }
            Map<String, Object> out = new LinkedHashMap<String, Object>(p);
            out.remove("tasks");
            out.remove("groupIds");
            if (!out.containsKey("relatedContentList")) {
                out.put("relatedContentList", new ArrayList<Object>());
            }
            if (!out.containsKey("pushMessageList")) {
                out.put("pushMessageList", new ArrayList<Object>());
            }
            list.add(out);
        }
        Map<String, Object> r = acms.ok();
        r.put("projectList", list);
        return r;
    }

    private Map<String, Object> projectData(Request req, Map<String, Object> user) {
        long projectId = req.getLong("projectId", -1);
        Map<String, Object> p = project(data(), projectId, user);
        List<Object> tasks = new ArrayList<Object>();
        for (Object o : Json.list(p.get("tasks"))) {
            Map<String, Object> t = new LinkedHashMap<String, Object>(Json.obj(o));
            if (Json.bool(t, "delFlag")) {
                continue;
            }
            t.put("projectId", projectId);
            if (!t.containsKey("taskHotspotInfo")) {
                t.put("taskHotspotInfo", new LinkedHashMap<String, Object>());
            }
            tasks.add(t);
        }
        Map<String, Object> r = acms.ok();
        r.put("projectId", projectId);
        r.put("projectLastEditDate", Json.str(p, "projectLastEditDate"));
        r.put("taskList", tasks);
        return r;
    }

    private String nowUtc() {
        return store.formatIn(new Date(), Store.DATE_FORMAT, "UTC");
    }

    private Map<String, Object> findTask(Map<String, Object> p, String key, Object value) {
        for (Object o : Json.list(p.get("tasks"))) {
            Map<String, Object> t = Json.obj(o);
            if (String.valueOf(t.get(key)).equals(String.valueOf(value))) {
                return t;
            }
        }
        return null;
    }

    private static Object parseJsonOrText(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Json.parse(s);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private Path taskFileDir(long projectId, String taskKey, int type) {
        return store.stateDir.resolve("taskfiles").resolve(String.valueOf(projectId))
                .resolve(AcmsHandler.safeName(taskKey)).resolve(String.valueOf(type));
    }

    /** Adds, changes or (delFlag 1) removes one task of a project. */
    private Map<String, Object> taskData(Request req, Map<String, Object> user) throws IOException {
        Map<String, Object> data = data();
        long projectId = req.getLong("projectId", -1);
        Map<String, Object> p = project(data, projectId, user);
        String taskKey = acms.required(req, "taskKey");
        int type = (int) req.getLong("taskType", 0);
        Map<String, Object> task = findTask(p, "taskKey", taskKey);
        if ("1".equals(req.get("delFlag"))) {
            if (task != null) {
                Json.list(p.get("tasks")).remove(task);
            }
        } else {
            if (task == null) {
                long max = 0;
                for (Object o : Json.list(p.get("tasks"))) {
                    max = Math.max(max, Json.num(Json.obj(o), "taskId", 0));
                }
                task = Json.of("taskId", max + 1, "taskKey", taskKey, "taskCode", "T" + (max + 1), "taskStatus", 0L);
                List<Object> tasks = Json.list(p.get("tasks"));
                tasks.add(task);
                p.put("tasks", tasks);
            }
            if (req.get("taskHotspotInfo") != null) {
                task.put("taskHotspotInfo", parseJsonOrText(req.get("taskHotspotInfo")));
            }
            String info = type == 0 ? "taskDirectionsInfo" : "taskReportInfo";
            if (req.get("taskReportInfo") != null) {
                task.put(info, parseJsonOrText(req.get("taskReportInfo")));
            }
            Request.Part file = req.files.get("formFile");
            String keyName = type == 0 ? "taskDirectionsKey" : "taskReportKey";
            if (file != null) {
                Path dir = taskFileDir(projectId, taskKey, type);
                Backups.delete(dir);
                Files.createDirectories(dir);
                String name = AcmsHandler.safeName(file.fileName);
                Files.write(dir.resolve(name), file.data);
                task.put(keyName, name);
            } else if ("1".equals(req.get("attachedChangeFlag"))) {
                Backups.delete(taskFileDir(projectId, taskKey, type));
                task.remove(keyName);
            }
            if (req.get("saveDate") != null) {
                task.put("saveDate", req.get("saveDate"));
            }
            task.put("updateLoginId", Json.str(user, "loginId"));
        }
        p.put("projectLastEditDate", nowUtc());
        store.write("projects.json", data);
        return acms.ok();
    }

    /** Adds or changes one report (taskReportInfoId + reportStartDate) of the task with taskReportId. */
    private Map<String, Object> inspectData(Request req, Map<String, Object> user) throws IOException {
        Map<String, Object> data = data();
        long projectId = req.getLong("projectId", -1);
        Map<String, Object> p = project(data, projectId, user);
        Map<String, Object> task = findTask(p, "taskReportId", req.getLong("taskReportId", -1));
        if (task == null) {
            throw acms.notFound();
        }
        long infoId = req.getLong("taskReportInfoId", 0);
        Date start = store.parseDate(req.get("reportStartDate"));
        String startText = start == null ? req.get("reportStartDate") : store.format(start);
        List<Object> reports = Json.list(task.get("reportList"));
        Map<String, Object> report = null;
        for (Object o : reports) {
            Map<String, Object> r = Json.obj(o);
            if (Json.num(r, "taskReportInfoId", -1) == infoId && String.valueOf(startText).equals(Json.str(r, "reportStartDate"))) {
                report = r;
            }
        }
        if (report == null) {
            report = Json.of("taskReportInfoId", infoId, "reportStartDate", startText, "reportEndDate", startText);
            reports.add(report);
            task.put("reportList", reports);
        }
        if (req.get("taskReportInfo") != null) {
            report.put("taskReportInfo", parseJsonOrText(req.get("taskReportInfo")));
        }
        Request.Part file = req.files.get("formFile");
        if (file != null) {
            Path dir = taskFileDir(projectId, Json.str(task, "taskKey"), 100 + (int) infoId);
            Backups.delete(dir);
            Files.createDirectories(dir);
            String name = AcmsHandler.safeName(file.fileName);
            Files.write(dir.resolve(name), file.data);
            report.put("taskReportKey", name);
        }
        report.put("updateLoginId", Json.str(user, "loginId"));
        p.put("projectLastEditDate", nowUtc());
        store.write("projects.json", data);
        return acms.ok();
    }

    /** getTaskFile?taskId&type[&taskReportInfoId]: the task's attached file, zipped when it is not a zip. */
    private void taskFile(Request req, Map<String, Object> user) throws IOException {
        long taskId = req.getLong("taskId", -1);
        int type = (int) req.getLong("type", 0);
        for (Map<String, Object> p : projects(data())) {
            if (!visible(p, user)) {
                continue;
            }
            Map<String, Object> task = findTask(p, "taskId", taskId);
            if (task == null) {
                continue;
            }
            long infoId = req.getLong("taskReportInfoId", -1);
            Path dir = taskFileDir(Json.num(p, "projectId", 0), Json.str(task, "taskKey"),
                    infoId >= 0 ? 100 + (int) infoId : type);
            if (!Files.isDirectory(dir)) {
                dir = store.dataDir.resolve("taskfiles").resolve(String.valueOf(Json.num(p, "projectId", 0)))
                        .resolve(Json.str(task, "taskKey")).resolve(String.valueOf(type));
            }
            if (!Files.isDirectory(dir)) {
                break;
            }
            List<Object[]> entries = new ArrayList<Object[]>();
            try (Stream<Path> s = Files.list(dir)) {
                for (Path f : (Iterable<Path>) s::iterator) {
                    entries.add(new Object[] {f.getFileName().toString(), Files.readAllBytes(f)});
                }
            }
            if (entries.size() == 1 && ((String) entries.get(0)[0]).endsWith(".zip")) {
                req.send(200, "application/zip", (byte[]) entries.get(0)[1]);
            } else {
                req.send(200, "application/zip", ContentZips.build(entries, null));
            }
            return;
        }
        throw acms.notFound();
    }

    private Map<String, Object> sceneEntry(Request req, Map<String, Object> user) throws IOException {
        Request.Part file = req.files.get("formFile");
        if (file == null) {
            throw acms.badRequest("formFile is required");
        }
        Map<String, Object> data = data();
        long resourceId = Json.num(data, "lastResourceId", 0) + 1;
        data.put("lastResourceId", resourceId);
        Path dir = store.stateDir.resolve("scenes");
        Files.createDirectories(dir);
        Files.write(dir.resolve(resourceId + "_" + AcmsHandler.safeName(file.fileName)), file.data);
        store.write("projects.json", data);
        Map<String, Object> r = acms.ok();
        r.put("resourceId", resourceId);
        return r;
    }

    /**
     * A panorama project's photo becomes its main content: a panoImage content (state/contents/<id>/)
     * whose tour folder resources/panoImage/ holds the photo and an index.html showing it, seen by the
     * project's groups.
     */
    private Map<String, Object> taskContentEntry(Request req, Map<String, Object> user) throws IOException {
        Request.Part file = req.files.get("formFile");
        if (file == null) {
            throw acms.badRequest("formFile is required");
        }
        Map<String, Object> data = data();
        Map<String, Object> p = project(data, req.getLong("projectId", -1), user);
        String name = req.get("contentName") != null ? req.get("contentName") : file.fileName;
        long id = store.nextContentId();
        Path dir = store.stateDir.resolve("contents").resolve(String.valueOf(id));
        Path tour = dir.resolve("resources").resolve("panoImage");
        Files.createDirectories(tour);
        String photo = AcmsHandler.safeName(file.fileName);
        Files.write(tour.resolve(photo), file.data);
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>" + ReaderSite.escape(name)
                + "</title></head>\n<body style=\"margin:0\"><img src=\"" + photo + "\" alt=\"" + ReaderSite.escape(name)
                + "\" style=\"width:100%\"></body></html>\n";
        Files.write(tour.resolve("index.html"), page.getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("resources").resolve(id + ".json"), Json.write(Json.of("contentType", "panoImage",
                "content", Json.of("fileName", "panoImage.zip"))).getBytes(StandardCharsets.UTF_8));
        Map<String, Object> meta = Json.of("contentName", name, "contentType", "panoImage", "categoryId",
                store.siteLong("defaultCategoryId", 1), "metaVersion", 1L, "resourceVersion", 1L,
                "updateDate", store.format(new Date()), "disableSwipe", 0L, "tagName", "panoImage", "groupIds", Json.list(p.get("groupIds")),
                "uploadedBy", Json.str(user, "loginId"));
        Files.write(dir.resolve("content.json"), Json.writePretty(meta).getBytes(StandardCharsets.UTF_8));
        p.put("contentId", id);
        p.put("projectLastEditDate", nowUtc());
        store.write("projects.json", data);
        return acms.ok();
    }

    /** shop/login/authByCheck/{sid}/{contentId}: a stand-in for the panorama editor, a page naming the content. */
    void panoEditor(Request req, String path) throws IOException {
        String[] seg = path.split("/");
        if (seg.length != 4 || !seg[0].equals("login") || !seg[1].equals("authByCheck")) {
            throw acms.notFound();
        }
        Map<String, Object> user = acms.userOfSid(seg[2]);
        if (user == null) {
            throw new AcmsHandler.Reply(403, acms.base(403));
        }
        Map<String, Object> c = seg[3].matches("\\d+") ? store.content(Long.parseLong(seg[3])) : null;
        if (c == null || !store.visible(c, user, new Date())) {
            throw acms.notFound();
        }
        String name = ReaderSite.escape(Json.str(c, "contentName"));
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>Panorama editor: " + name
                + "</title></head>\n<body><h1>Panorama editor</h1><p>Content " + seg[3] + ": " + name + "</p></body></html>\n";
        req.send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private Map<String, Object> sendPushMessage(Request req, Map<String, Object> user) {
        Map<String, Object> data = data();
        long projectId = req.getLong("projectId", -1);
        Map<String, Object> p = project(data, projectId, user);
        String message = acms.required(req, "message");
        long id = Json.num(data, "lastPushMessageId", 0) + 1;
        data.put("lastPushMessageId", id);
        List<Object> messages = Json.list(p.get("pushMessageList"));
        Map<String, Object> m = Json.of("pushMessageId", id, "pushSendLoginId", Json.str(user, "loginId"),
                "pushSendDate", store.format(new Date()), "pushMessage", message);
        messages.add(m);
        p.put("pushMessageList", messages);
        store.write("projects.json", data);
        // to every user of the project (sendType 0), or to the users of the sender's groups (1)
        List<Object> to = new ArrayList<Object>();
        List<Long> senderGroups = store.userGroupIds(user);
        for (Map<String, Object> u : store.list("users.json")) {
            boolean target = visible(p, u);
            if (target && "1".equals(req.get("sendType"))) {
                target = false;
                for (Long g : store.userGroupIds(u)) {
                    target |= senderGroups.contains(g);
                }
            }
            if (target) {
                to.add(Json.str(u, "loginId"));
            }
        }
        List<Map<String, Object>> queue = store.list("pushMessages.json");
        Map<String, Object> queued = new LinkedHashMap<String, Object>(m);
        queued.put("projectId", projectId);
        queued.put("to", to);
        queue.add(queued);
        store.write("pushMessages.json", queue);
        return acms.ok();
    }
}
