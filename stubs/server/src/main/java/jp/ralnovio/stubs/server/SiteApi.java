/*
 * Server replacement (a stand-in) for 001's servers: the common part of an API group of a site
 * (checkapi, seeapi): the sid is checked, the answer is made while the store is held, and sent
 * as JSON with its httpStatus as the HTTP status.
 */
package jp.ralnovio.stubs.server;

import java.io.IOException;
import java.util.Map;

abstract class SiteApi {

    final AcmsHandler acms;
    final Store store;

    SiteApi(AcmsHandler acms) {
        this.acms = acms;
        this.store = acms.store;
    }

    void handle(Request req, String api) throws IOException {
        Map<String, Object> user = acms.user(req);
        Map<String, Object> r;
        synchronized (store) {
            r = answer(req, api, user);
        }
        if (r != null) {
            req.sendJson((int) Json.num(r, "httpStatus", 200), r);
        }
    }

    /** The reply of one API, or null when it was sent already (files). */
    abstract Map<String, Object> answer(Request req, String api, Map<String, Object> user) throws IOException;
}
