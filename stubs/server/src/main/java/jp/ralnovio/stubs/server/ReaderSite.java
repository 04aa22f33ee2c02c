/*
 * Server replacement (a stand-in) for 001's servers: the reader edition's site URLs, on the HTTP
 * port under /acms/{urlPath}/reader/ (the repository's site master names them):
 *   download?contentId&filePattern(1 info, 2 content, 3 detail)&key   zips with prefix "Reader+"
 *   contentVersion?contentId&key                                      the content's versions
 *   log, enquete                                                      reading logs, survey replies
 * Only contents shared to readers ("readerShare" > 0 in content.json) are served; a request
 * without a fresh time "key" (TimeKey: secret "readerKey", "logKey" for log and enquete) gets 403.
 * The publisher's content list (the reader's store page) is under /acms/{urlPath}/open/getContentList/html/
 * (the app forces https: the HTTPS port serves /acms too): an HTML page of the shared contents, each
 * with a "content-dl://download?contentId=N" link the app catches, and the page functions the app
 * calls: setExcludeContentIds("1,2") (contents the reader has), changeButtonBatch(), downloaded("N").
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

class ReaderSite {

    private final AcmsHandler acms;
    private final Store store;

    ReaderSite(AcmsHandler acms) {
        this.acms = acms;
        this.store = acms.store;
    }

    void handle(Request req, String api) throws IOException {
        String secret = api.equals("log") || api.equals("enquete") ? "logKey" : "readerKey";
        if (!TimeKey.valid(store, secret, req.get("key"))) {
            throw new AcmsHandler.Reply(403, acms.base(403));
        }
        switch (api) {
            case "download": {
                Map<String, Object> c = shared(req);
                byte[] z = acms.zips.zip(c, (int) req.getLong("filePattern", 2), ContentZips.READER_PREFIX);
                if (z == null) {
                    throw acms.notFound();
                }
                AcmsHandler.sendRange(req, z, "application/zip");
                return;
            }
            case "contentVersion": {
                Map<String, Object> c = shared(req);
                Map<String, Object> r = acms.ok();
                r.put("contentId", Json.num(c, "contentId", 0));
                r.put("contentName", Json.str(c, "contentName"));
                r.put("metaVersion", Json.num(c, "metaVersion", 1));
                r.put("contentType", AcmsHandler.contentTypeCode(Json.str(c, "contentType")));
                r.put("resourceVersion", Json.num(c, "resourceVersion", 1));
                String updated = Json.str(c, "updateDate");
                r.put("exchangeMetaInfoDate", updated);
                r.put("exchangeResourceDate", updated);
                req.sendJson(200, r);
                return;
            }
            case "log":
            case "enquete": {
                Map<String, Object> record = new LinkedHashMap<String, Object>(req.params);
                record.remove("key");
                record.put("received", store.format(new Date()));
                store.appendLog("reader-" + api, record);
                req.sendJson(200, acms.success());
                return;
            }
            default:
                throw acms.notFound();
        }
    }

    /** The publisher's content list page (any "key": the app's key for it is a placeholder). */
    void publisherPage(Request req, String api) throws IOException {
        if (!api.equals("getContentList/html")) {
            throw acms.notFound();
        }
        StringBuilder items = new StringBuilder();
        for (Map<String, Object> c : store.contents()) {
            if (Json.num(c, "readerShare", 0) > 0) {
                long id = Json.num(c, "contentId", 0);
                items.append("<li>").append(escape(Json.str(c, "contentName")))
                        .append(" <a class=\"dl\" id=\"").append(id).append("\" href=\"content-dl://download?contentId=")
                        .append(id).append("\">Download</a></li>\n");
            }
        }
        String page = "<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>"
                + escape(store.siteString("companyName", "")) + "</title><script>\n"
                + "var held = [];\n"
                + "function setExcludeContentIds(ids) { held = ids.split(','); }\n"
                + "function changeButtonBatch() { var links = document.getElementsByClassName('dl');\n"
                + "  for (var i = 0; i < links.length; i++) { if (held.indexOf(links[i].id) >= 0) {\n"
                + "    links[i].removeAttribute('href'); links[i].textContent = 'Downloaded'; } } }\n"
                + "function downloaded(id) { held.push(String(id)); changeButtonBatch(); }\n"
                + "</script></head><body><h1>" + escape(store.siteString("companyName", "")) + "</h1><ul>\n"
                + items + "</ul></body></html>\n";
        req.send(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Map<String, Object> shared(Request req) {
        Map<String, Object> c = store.content(req.getLong("contentId", -1));
        if (c == null || Json.num(c, "readerShare", 0) <= 0) {
            throw acms.notFound();
        }
        return c;
    }
}
