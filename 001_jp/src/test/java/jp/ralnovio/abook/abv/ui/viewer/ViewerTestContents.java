package jp.ralnovio.abook.abv.ui.viewer;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.adf.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.acms.type.DownloadStatusType;
import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.download.ContentDownloader;
import jp.ralnovio.abook.abv.bl.download.ContentRefresher;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ContentDao;
import jp.ralnovio.abook.abv.bl.dto.ContentDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContentLogic;
import jp.ralnovio.abook.abv.ui.home.helper.ActivityHandlingHelper;
import jp.ralnovio.adf.util.FileUtil;

/**
 * Test helper for the viewers: the sample contents of the server replacement downloaded and
 * extracted as the app does, and the intent the home screen's ActivityHandlingHelper starts a viewer with.
 */
public final class ViewerTestContents {

    /** Sample contents: a three-page PDF, an image, an HTML content. */
    public static final long PDF = 1, IMAGE = 2, HTML = 3;

    private ViewerTestContents() {
    }

    /** Logs in, refreshes the content list and downloads the given contents. */
    public static void download(long... contentIds) throws Exception {
        BlTestEnvironment.init();
        // Robolectric makes the manifest's receivers before the application's onCreate: the widget
        // receiver has made the downloader before the environment had its network adapter
        for (Class<?> c : new Class<?>[] { ContentRefresher.class, ContentDownloader.class }) {
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        BlTestEnvironment.login();
        // the app's own task, as the device lists it to the app (the viewers ask whether they are in front)
        Application app = RuntimeEnvironment.getApplication();
        // the device's auto-rotate setting (the viewers lock the rotation while marking)
        Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, Activity.class);
        task.baseActivity = task.topActivity;
        Shadows.shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        ActivityHandlingHelper.getInstance().init(app);
        ContentRefresher.getInstance().refreshContentList(null);
        waitUntil(new Check() {
            public boolean done() {
                return !ContentRefresher.getInstance().isRefreshing();
            }
        });
        final ContentDao dao = AbstractDao.getDao(ContentDao.class);
        for (final long id : contentIds) {
            ContentDownloader.getInstance().download(id);
            waitUntil(new Check() {
                public boolean done() {
                    ContentDto dto = dao.getContent(id);
                    assertTrue("download failed", !DownloadStatusType.Failed.type().equals(dto.status));
                    return dto.downloadedFlg && !dto.downloadingFlg;
                }
            });
        }
    }

    /** Downloads the content's detail (page texts, for the search in the viewer) as its detail screen does. */
    public static void downloadDetail(final long contentId) throws Exception {
        ContentDownloader.getInstance().downloadContentDetail(contentId);
        final ContentLogic logic = AbstractLogic.getLogic(ContentLogic.class);
        waitUntil(new Check() {
            public boolean done() {
                try {
                    return logic.getContentDetail(contentId) != null;
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        });
    }

    /**
     * Puts a content of the given type into the content folder as its download leaves it (json.txt of
     * the content info, resources/&lt;id&gt;.json naming the file, the file) and stores it as the content
     * list refresh does; the sample content 2's json.txt is the model, info adds to it and content to
     * the resources JSON's "content". A zip file is extracted by the app when the content is opened.
     */
    public static void install(long contentId, String type, String name, String fileName, byte[] file,
            JSONObject info, JSONObject content) throws Exception {
        ABVEnvironment env = ABVEnvironment.getInstance();
        JSONObject json = new JSONObject(FileUtil.readTextFile(
                env.getContentDirectoryPath(IMAGE, false) + File.separator + ABVEnvironment.ContentVersionInfoJsonName));
        json.put("contentId", contentId);
        json.put("contentType", type);
        json.put("contentName", name);
        for (String key : info.keySet()) {
            json.put(key, info.get(key));
        }
        String dir = env.getContentDirectoryPath(contentId, false) + File.separator;
        write(dir + ABVEnvironment.ContentVersionInfoJsonName, json.toString().getBytes("UTF-8"));
        AbstractLogic.getLogic(ContentLogic.class).saveContentInfo(dir, null, true, false);
        String resources = env.getContentResourcesDirectoryPath(contentId, false) + File.separator;
        content.put("fileName", fileName);
        JSONObject resourceJson = new JSONObject();
        resourceJson.put("contentType", type);
        resourceJson.put("content", content);
        write(resources + contentId + ".json", resourceJson.toString().getBytes("UTF-8"));
        write(resources + fileName, file);
    }

    /** Adds a file to the content's resources (a PDF content's outline.json, link.json, pageInfo.json, images of its page objects). */
    public static void resource(long contentId, String name, byte[] data) throws IOException {
        write(ABVEnvironment.getInstance().getContentResourcesDirectoryPath(contentId, false) + File.separator + name, data);
    }

    /** A web content's zip of one page, index.html (the app opens it from the folder named like the zip). */
    public static byte[] htmlZip(String html) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("index.html"));
        zip.write(html.getBytes("UTF-8"));
        zip.closeEntry();
        zip.close();
        return bytes.toByteArray();
    }

    private static void write(String path, byte[] data) throws IOException {
        new File(path).getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(path);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    /** The intent ActivityHandlingHelper starts the viewer of the content with. */
    public static Intent viewerIntent(long contentId) throws Exception {
        // started from a screen, as the home screen does
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityHandlingHelper.getInstance().startContentActivity(from, new Intent(), null, null, contentId);
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        assertTrue("no viewer started", intent != null);
        return intent;
    }

    interface Check {
        boolean done();
    }

    static void waitUntil(Check check) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!check.done()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }
}
