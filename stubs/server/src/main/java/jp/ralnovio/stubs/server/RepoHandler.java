/*
 * Server replacement (a stand-in) for 001's servers: the repository on the HTTPS port
 * (https://127.0.0.1:50443/repo/...), as the app's RepoClient calls it (all GET):
 *   getMaster?key[&IfModifiedSince]   site master from repository.json: {"site": [...],
 *                                     "contract": [...], "updateDate"}; body httpStatus 304 when
 *                                     nothing changed since IfModifiedSince ("... ,GMT")
 *   getDlUrl?key&shareKey[&password]&checkOnly   a share made by getReaderShareUrl (401 without its password,
 *                                     the app then asks for it); checkOnly=n
 *                                     counts one download against the share's maxDlCount;
 *                                     or "c" + contentId, the own share (shareUrl) of a
 *                                     content with "readerShare", without limits
 *   userAccount?key&loginId&command(r|d)...      reader accounts, kept in state/readerAccounts.json
 *   getServerTime                     {"presentTime"}
 *   getCmsUrl?key&siteId&urlPath      the content server of a site: url, syncHttpUrl, syncWsUrl
 * Every call but getServerTime needs a fresh time "key" (TimeKey, secret "repositoryKey"), else 403.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class RepoHandler implements HttpHandler {

    private final AcmsHandler acms;
    private final Store store;

    public RepoHandler(AcmsHandler acms) {
        this.acms = acms;
        this.store = acms.store;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        Request req = new Request(exchange);
        try {
            String api = req.path.replaceFirst("^/repo/?", "").replaceAll("/+$", "");
            if (!api.equals("getServerTime") && !TimeKey.valid(store, "repositoryKey", req.get("key"))) {
                throw new AcmsHandler.Reply(403, acms.base(403));
            }
            Map<String, Object> r;
            synchronized (store) {
                switch (api) {
                    case "getMaster":
                        r = master(req);
                        break;
                    case "getDlUrl":
                        r = dlUrl(req);
                        break;
                    case "userAccount":
                        r = userAccount(req);
                        break;
                    case "getServerTime":
                        r = acms.ok();
                        break;
                    case "getCmsUrl":
                        r = cmsUrl(req);
                        break;
                    default:
                        throw acms.notFound();
                }
            }
            req.sendJson(200, r);
        } catch (AcmsHandler.Reply reply) {
            req.sendJson(reply.status, reply.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            req.sendJson(500, acms.base(500));
        }
    }

    private Map<String, Object> master(Request req) {
        Map<String, Object> repo = store.map("repository.json");
        Date updated = store.parseDate(Json.str(repo, "updateDate"));
        Date since = store.parseDate(req.get("IfModifiedSince"));
        if (since != null && updated != null && !updated.after(since)) {
            return acms.base(304);
        }
        Map<String, Object> r = acms.ok();
        r.put("site", repo.get("site"));
        r.put("contract", repo.get("contract"));
        return r;
    }

    private Map<String, Object> dlUrl(Request req) {
        String shareKey = acms.required(req, "shareKey");
        Map<String, Object> shares = store.map("shares.json");
        Map<String, Object> share = shares.containsKey(shareKey) ? Json.obj(shares.get(shareKey)) : ownShare(shareKey);
        if (share == null) {
            throw readerError(404, "The share key is not known.");
        }
        String password = Json.str(share, "password");
        if (password != null && !password.isEmpty() && !password.equals(req.get("password"))) {
            throw readerError(401, "The password is wrong.");
        }
        Date now = new Date();
        Date start = store.parseDate(Json.str(share, "validStartDate"));
        Date end = store.parseDate(Json.str(share, "validEndDate"));
        if ((start != null && now.before(start)) || (end != null && !now.before(end))) {
            throw readerError(403, "The share has expired.");
        }
        long max = Json.num(share, "maxDlCount", 0);
        long count = Json.num(share, "dlCount", 0);
        if (max > 0 && count >= max) {
            throw readerError(403, "The share has been downloaded too often.");
        }
        if (!"y".equals(req.get("checkOnly"))) {
            share.put("dlCount", count + 1);
            store.write("shares.json", shares);
        }
        Map<String, Object> site = firstSite();
        Map<String, Object> contract = firstContract();
        Map<String, Object> r = acms.ok();
        r.put("siteId", Json.num(site, "siteId", 1));
        r.put("contractId", Json.num(contract, "contractId", 1));
        r.put("cmsContentId", Json.num(share, "contentId", 0));
        r.put("contractContentId", Json.num(share, "contentId", 0));
        r.put("downloadUrl", Json.str(site, "downloadUrl"));
        r.put("contentVersionUrl", Json.str(site, "downloadUrl").replaceFirst("/download$", "/contentVersion"));
        return r;
    }

    private Map<String, Object> ownShare(String shareKey) {
        Map<String, Object> c = shareKey.matches("c[0-9]+") ? store.content(Long.parseLong(shareKey.substring(1))) : null;
        return c == null || Json.num(c, "readerShare", 0) <= 0 ? null : Json.of("contentId", Json.num(c, "contentId", 0));
    }

    private AcmsHandler.Reply readerError(int status, String message) {
        Map<String, Object> r = acms.base(status);
        r.put("errorMessage", message);
        return new AcmsHandler.Reply(status, r);
    }

    private Map<String, Object> firstSite() {
        List<Object> sites = Json.list(store.map("repository.json").get("site"));
        return sites.isEmpty() ? Json.of() : Json.obj(sites.get(0));
    }

    private Map<String, Object> firstContract() {
        List<Object> contracts = Json.list(store.map("repository.json").get("contract"));
        return contracts.isEmpty() ? Json.of() : Json.obj(contracts.get(0));
    }

    private Map<String, Object> userAccount(Request req) {
        String loginId = acms.required(req, "loginId");
        String command = acms.required(req, "command");
        Map<String, Object> accounts = store.map("readerAccounts.json");
        if (command.equals("r")) {
            accounts.put(loginId, Json.of("deviceToken", req.get("deviceToken"), "deviceTypeId", req.get("deviceTypeId"),
                    "appVersion", req.get("appVersion"), "siteContractIds", req.get("siteContractIds"),
                    "language", req.get("language"), "updateDate", store.format(new Date())));
        } else if (command.equals("d")) {
            accounts.remove(loginId);
        } else {
            throw acms.badRequest("command must be r or d");
        }
        store.write("readerAccounts.json", accounts);
        return acms.ok();
    }

    /** The content server of a site (siteId and urlPath must name a contract of repository.json). */
    private Map<String, Object> cmsUrl(Request req) {
        long siteId = req.getLong("siteId", -1);
        String urlPath = req.get("urlPath");
        for (Object o : Json.list(store.map("repository.json").get("contract"))) {
            Map<String, Object> c = Json.obj(o);
            if (Json.num(c, "siteId", -2) == siteId && Json.str(c, "urlPath").equals(urlPath)) {
                Map<String, Object> r = acms.ok();
                r.put("url", ServerMain.acmsUrl());
                r.put("syncHttpUrl", ServerMain.acmsUrl());
                r.put("syncWsUrl", ServerMain.wsUrl());
                return r;
            }
        }
        Map<String, Object> r = acms.base(400);
        r.put("errorMessage", "The site ID or URL path is not known.");
        throw new AcmsHandler.Reply(400, r);
    }
}
