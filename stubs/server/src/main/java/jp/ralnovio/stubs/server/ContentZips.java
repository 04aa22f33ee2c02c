/*
 * Server replacement (a stand-in) for 001's servers: builds a content's download zips from its
 * folder contents/<id>/ in the data folder:
 *   type 1 (info):    json.txt (made from content.json; a content shared to readers gets its
 *                     "shareUrl") + the files of info/ (thumbnails)
 *   type 2 (content): the files of resources/; each sub-folder X/ goes in as an inner X.zip
 *   type 3 (detail):  the files of detail/ (pageText_N.txt, page thumbnails, big thumbnails)
 * The zips are encrypted (zip standard encryption) with the password the app's ZipKey gives:
 * upper-case MD5 of prefix + contentId, prefix "ABook+" ("Reader+" for the reader edition's
 * downloads); site.json "zipEncryption": false sends them unencrypted.
 */
package jp.ralnovio.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class ContentZips {

    public static final String PREFIX = "ABook+";
    public static final String READER_PREFIX = "Reader+";

    private final Store store;
    /** Built zips by "id/type/prefix/metaVersion/resourceVersion". */
    private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

    public ContentZips(Store store) {
        this.store = store;
    }

    /** The password of a content's zips: ZipKey.getOutZipPassword(String.valueOf(contentId), prefix). */
    public static String password(long contentId, String prefix) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] d = md.digest((prefix + contentId).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The zip of the given type (1 info, 2 content, 3 detail), or null when the content has none. */
    public byte[] zip(Map<String, Object> content, int type, String prefix) throws IOException {
        long id = Json.num(content, "contentId", 0);
        String key = id + "/" + type + "/" + prefix + "/" + Json.num(content, "metaVersion", 0) + "/"
                + Json.num(content, "resourceVersion", 0);
        byte[] z = cache.get(key);
        if (z != null) {
            return z;
        }
        Path dir = store.contentDir(id);
        List<Object[]> entries = new ArrayList<Object[]>();
        switch (type) {
            case 1:
                entries.add(new Object[] {"json.txt", Json.write(infoJson(content, prefix)).getBytes(StandardCharsets.UTF_8)});
                addFolder(entries, dir.resolve("info"), false);
                break;
            case 2:
                if (!Files.isDirectory(dir.resolve("resources"))) {
                    return null;
                }
                addFolder(entries, dir.resolve("resources"), true);
                break;
            case 3:
                addFolder(entries, dir.resolve("detail"), false);
                break;
            default:
                return null;
        }
        boolean encrypt = !Boolean.FALSE.equals(store.site().get("zipEncryption"));
        z = build(entries, encrypt ? password(id, prefix) : null);
        cache.put(key, z);
        return z;
    }

    /** json.txt of the info zip (what DownloadedContentInfoJSON reads). */
    public Map<String, Object> infoJson(Map<String, Object> content, String prefix) throws IOException {
        Map<String, Object> j = new LinkedHashMap<String, Object>();
        j.put("httpStatus", 200L);
        for (Map.Entry<String, Object> e : content.entrySet()) {
            String k = e.getKey();
            if (k.equals("groupIds") || k.equals("updateDate") || k.equals("deliveryStartDate")
                    || k.equals("deliveryEndDate") || k.equals("lastDeliveryDate") || k.equals("adminContent")) {
                continue;
            }
            j.put(k, e.getValue());
        }
        StringBuilder groups = new StringBuilder();
        for (Object g : Json.list(content.get("groupIds"))) {
            groups.append(groups.length() > 0 ? "," : "").append(g);
        }
        if (groups.length() > 0) {
            j.put("strGroupList", groups.toString());
        }
        putUtc(j, "deliveryStartDateUTC", Json.str(content, "deliveryStartDate"));
        putUtc(j, "deliveryEndDateUTC", Json.str(content, "deliveryEndDate"));
        String last = Json.str(content, "lastDeliveryDate");
        putUtc(j, "lastDeliveryDateUTC", last != null ? last : Json.str(content, "updateDate"));
        if (Json.num(content, "readerShare", 0) > 0) {
            // the content's own share URL (share type 1, service option 78), as the reader resolves it
            j.put("shareUrl", "http://" + ServerMain.repositoryHost() + "/c" + Json.num(content, "contentId", 0));
        }
        if (!j.containsKey("pdfSendMail")) {
            j.put("pdfSendMail", 0L);
        }
        if (!j.containsKey("printFlg")) {
            j.put("printFlg", 0L);
        }
        byte[] body = zip(content, 2, prefix);
        j.put("contentSize", body == null ? 0L : (long) body.length);
        return j;
    }

    private void putUtc(Map<String, Object> j, String key, String localDate) {
        Date d = store.parseDate(localDate);
        if (d != null) {
            j.put(key, store.formatIn(d, "yyyy-MM-dd'T'HH:mm:ss'Z'", "UTC"));
        }
    }

    private static void addFolder(List<Object[]> entries, Path folder, boolean innerZips) throws IOException {
        if (!Files.isDirectory(folder)) {
            return;
        }
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.list(folder)) {
            s.sorted().forEach(files::add);
        }
        for (Path f : files) {
            String name = f.getFileName().toString();
            if (Files.isDirectory(f)) {
                if (innerZips) {
                    List<Object[]> inner = new ArrayList<Object[]>();
                    addTree(inner, f, "");
                    entries.add(new Object[] {name + ".zip", build(inner, null)});
                }
            } else {
                entries.add(new Object[] {name, Files.readAllBytes(f)});
            }
        }
    }

    /** Every file under folder, with paths relative to it. */
    static void addTree(List<Object[]> entries, Path folder, String prefix) throws IOException {
        List<Path> files = new ArrayList<Path>();
        try (Stream<Path> s = Files.list(folder)) {
            s.sorted().forEach(files::add);
        }
        for (Path f : files) {
            String name = prefix + f.getFileName();
            if (Files.isDirectory(f)) {
                addTree(entries, f, name + "/");
            } else {
                entries.add(new Object[] {name, Files.readAllBytes(f)});
            }
        }
    }

    /** A zip of (name, bytes) entries, encrypted when a password is given. */
    static byte[] build(List<Object[]> entries, String password) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = password == null ? new ZipOutputStream(bytes)
                : new ZipOutputStream(bytes, password.toCharArray())) {
            for (Object[] e : entries) {
                ZipParameters p = new ZipParameters();
                p.setFileNameInZip((String) e[0]);
                if (password != null) {
                    p.setEncryptFiles(true);
                    p.setEncryptionMethod(EncryptionMethod.ZIP_STANDARD);
                }
                zos.putNextEntry(p);
                zos.write((byte[]) e[1]);
                zos.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
