/*
 * setUp downloads the sample image and HTML contents. The image content is also there because
 * install uses its json.txt as the model. The other contents are written straight into the content
 * folder with ViewerTestContents.install, or with installPdf for PDFs that PDFBox builds. open()
 * takes the intent from ActivityHandlingHelper, asserts which viewer it targets, builds that
 * viewer and runs its looper for 1 s. The asserts read what Robolectric's shadows recorded: loaded
 * URLs, video paths, media player state and JavaScript interfaces. The streaming survey tests
 * build their intent by hand and use idleUntil and running() to wait for the viewer's background
 * work to end.
 */
package jp.ralnovio.abook.abv.ui.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.json.adf.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.bl.data.dao.AbstractDao;
import jp.ralnovio.abook.abv.bl.data.dao.ServiceOptionDao;
import jp.ralnovio.abook.abv.bl.dto.ServiceOptionDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ContractLogic;
import jp.ralnovio.abook.abv.cl.util.PreferenceUtil;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.viewer.ViewerTestContents;
import jp.ralnovio.abook.abv.ui.viewer.view.ActionButton;

/**
 * The viewers of the other content types, started with the intents of ActivityHandlingHelper: the
 * sample HTML content of the server replacement, and an image larger than the screen, a movie, a
 * music, a survey and a panorama content put into the content folder as their download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewersTest {

    /**
     * Ids 91 to 98 for the contents installed here, kept apart from the sample ids 1 to 3.
     */
    private static final long MOVIE = 91, MUSIC = 92, SURVEY = 93, PANORAMA = 94, LOCKED_PDF = 95, LOCKED_PDF_NO_PASSWORD = 96, BOOKLET = 97, POSTER = 98;

    @Before
    public void setUp() throws Exception {
        // Besides the HTML test, the image content's json.txt is the model that install copies for
        // every other content.
        ViewerTestContents.download(ViewerTestContents.IMAGE, ViewerTestContents.HTML);
    }

    @Test
    public void imageLargerThanTheScreenIsShownFittedAndATapTogglesTheToolbar() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 4000×3000 PNG, larger than the screen, so the viewer has to scale it down to
        // fit.
        ImageIO.write(new BufferedImage(4000, 3000, BufferedImage.TYPE_INT_RGB), "png", png);
        ViewerTestContents.install(POSTER, "image", "Poster", "poster.png", png.toByteArray(), new JSONObject(), new JSONObject());
        Activity viewer = open(POSTER, ImageViewActivity.class);
        View screen = viewer.getWindow().getDecorView();
        // An exact class match, so views of ImageView subclasses are skipped.
        ImageView image = find(screen, ImageView.class, true);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(bitmap.getWidth() <= screen.getWidth() && bitmap.getHeight() <= screen.getHeight());
        View toolbar = viewer.findViewById(R.id.btn_exit);
        // The state before the click is recorded, so the assert holds whether the toolbar starts
        // shown or hidden.
        boolean shown = toolbar.isShown();
        ((View) image.getParent()).performClick();
        assertEquals(!shown, toolbar.isShown());
    }

    @Test
    public void htmlContentIsLoadedFromItsExtractedFolder() throws Exception {
        Activity viewer = open(ViewerTestContents.HTML, HTMLWebViewActivity.class);
        String url = lastUrl(viewer);
        // The sample HTML zip is extracted into a folder named "index"; the URL is the failure
        // message.
        assertTrue(url, url.startsWith("file://") && url.endsWith("/index/index.html"));
        // The URL must point to a real file of the extracted folder.
        assertTrue(new File(url.substring("file://".length())).isFile());
    }

    @Test
    public void movieStartsPlaying() throws Exception {
        // The four bytes only make the file exist; the asserts read the path that the VideoView
        // shadow recorded.
        ViewerTestContents.install(MOVIE, "movie", "Clip", "clip.mp4", new byte[] {0, 0, 0, 0x18}, new JSONObject(), new JSONObject());
        Activity viewer = open(MOVIE, VideoViewActivity.class);
        VideoView video = find(viewer.getWindow().getDecorView(), VideoView.class, false);
        assertTrue(Shadows.shadowOf(video).getVideoPath().endsWith("/clip.mp4"));
        assertTrue(video.isPlaying());
    }

    @Test
    public void musicPlaysAndPauses() throws Exception {
        ViewerTestContents.install(MUSIC, "music", "Song", "song.mp3", new byte[] {'I', 'D', '3'}, new JSONObject(), new JSONObject());
        // the file the viewer is given, and how long the device's player finds it
        String path = ABVEnvironment.getInstance().getContentResourcesDirectoryPath(MUSIC, false) + "/song.mp3";
        // ShadowMediaPlayer needs info registered for a data source before it can prepare it: a
        // 30000 ms duration and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // opened from the home screen, which asks for the microphone first (ActivityHandlingHelper's intent)
        Intent intent = new Intent();
        intent.putExtra("contentId", MUSIC);
        intent.putExtra("FILEPATH", path);
        intent.putExtra("contentType", "music");
        intent.putExtra("contentName", "Song");
        AudioPlayActivity viewer = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
        SeekBar position = find(viewer.getWindow().getDecorView(), SeekBar.class, false);
        // The seek bar's maximum is the 30000 ms duration registered above.
        assertEquals(30000, position.getMax());
        // The play/pause button is the first ImageButton next to the seek bar.
        ImageButton play = find((ViewGroup) position.getParent(), ImageButton.class, false);
        // playing from the start: the button offers the pause
        assertEquals(android.R.drawable.ic_media_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        // Each click toggles the icon: pause, then play, then pause again.
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void surveyIsOpenedInTheSurveyViewer() throws Exception {
        JSONObject survey = new JSONObject();
        // install merges these keys into json.txt, and the viewer's intent carries the id 7 as
        // "abEnqueteId".
        survey.put("enqueteId", 7);
        survey.put("replyLimit", 0);
        // The zip is named survey.zip, so it is extracted into a folder named "survey".
        ViewerTestContents.install(SURVEY, "enquete", "Survey", "survey.zip",
                ViewerTestContents.htmlZip("<html><body>Q1</body></html>"), survey, new JSONObject());
        Activity viewer = open(SURVEY, EnqueteWebViewActivity.class);
        assertEquals(7, viewer.getIntent().getLongExtra("abEnqueteId", 0));
        assertTrue(lastUrl(viewer).contains("/survey/index.html"));
    }

    @Test
    public void streamingSurveyWithoutSetLocationIsClosedWithoutACrash() throws Exception {
        ActivityController<EnqueteWebViewActivity> controller = openStreamingSurvey();
        WebView web = find(controller.get().findViewById(R.id.streamingLayout), WebView.class, false);
        // The bridge object the viewer registered under the JavaScript name "android".
        Object bridge = Shadows.shadowOf(web).getJavascriptInterface("android");
        Method existSetLocation = bridge.getClass().getMethod("existSetLocation", String.class);
        // This lets the reflective call go through even when the bridge's class is not public.
        existSetLocation.setAccessible(true);
        controller.pause().stop().destroy();
        // the web view is released once finishWebView has waited (10 s) for the page
        idleUntil(() -> Shadows.shadowOf(web).wasDestroyCalled());
        assertTrue(Shadows.shadowOf(web).wasDestroyCalled());
        // an answer of the page still on its way: no setLocation yet, so the check is asked again a second later
        existSetLocation.invoke(bridge, "false");
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    @Test
    public void streamingSurveysLocationWaitEndsWhenTheViewerIsDestroyed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Permission, an enabled GPS provider and the app's own location preference together make
        // the viewer wait for a location fix.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Shadows.shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        PreferenceUtil.put(app, "permissionAccessLocation", true);
        // the contract allows GPS in reading logs
        List<ServiceOptionDto> options = AbstractDao.getDao(ServiceOptionDao.class).getServiceOptions();
        for (ServiceOptionDto option : options) {
            // Only option 71 is set to "Y"; the whole list is then stored back.
            if (option.serviceOptionId == 71) {
                option.val = "Y";
            }
        }
        AbstractLogic.getLogic(ContractLogic.class).insertServiceOption(options);
        ActivityController<EnqueteWebViewActivity> controller = openStreamingSurvey();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(35.68);
        location.setLongitude(139.76);
        // Delivers a fix at these coordinates to the GPS listeners.
        Shadows.shadowOf(locationManager).simulateLocation(location);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // the page never says it has setLocation; the viewer is destroyed without finishing
        assertTrue(running(EnqueteWebViewActivity.class));
        controller.pause().stop().destroy();
        idleUntil(() -> !running(EnqueteWebViewActivity.class));
        assertFalse(running(EnqueteWebViewActivity.class));
    }

    private static ActivityController<EnqueteWebViewActivity> openStreamingSurvey() throws Exception {
        // The same survey zip, but without an enqueteId in the content info.
        ViewerTestContents.install(SURVEY, "enquete", "Survey", "survey.zip",
                ViewerTestContents.htmlZip("<html><body>Q1</body></html>"), new JSONObject(), new JSONObject());
        // as ActivityHandlingHelper.startStreamingActivity opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EnqueteWebViewActivity.class);
        intent.putExtra("contentId", SURVEY);
        intent.putExtra("isStreaming", true);
        intent.putExtra("contentType", "enquete");
        // For example, acmsAddress + "webvw/stview.html?cid=93&page=0".
        intent.putExtra("LINKURL", ABVEnvironment.getInstance().acmsAddress + "webvw/stview.html?cid=" + SURVEY + "&page=0");
        ActivityController<EnqueteWebViewActivity> controller = Robolectric.buildActivity(EnqueteWebViewActivity.class, intent).setup();
        // The controller is returned so the caller decides when the viewer is destroyed.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return controller;
    }

    /** Lets time pass (the main looper's and real time) until done, for at most 15 s. */
    private static void idleUntil(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // done is checked before each wait, so nothing is idled when it is already true; each
        // round gives 100 ms of looper time and 100 ms of real time.
        while (!done.call() && System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
        }
    }

    /** Whether some thread is running code of the class (or of its inner classes). */
    private static boolean running(Class<?> type) {
        // A prefix match also counts inner classes such as Name$1, and any other class whose name
        // starts with the same text.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().startsWith(type.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void panoramaIsOpenedAtItsFirstSceneInTheWebViewer() throws Exception {
        // The zip is named tour.zip, so the page lives in the "tour" folder.
        ViewerTestContents.install(PANORAMA, "panoImage", "Tour", "tour.zip",
                ViewerTestContents.htmlZip("<html><body>pano</body></html>"), new JSONObject(), new JSONObject());
        Activity viewer = open(PANORAMA, HTMLWebViewActivity.class);
        String url = lastUrl(viewer);
        // The query parameters are the ones the viewer appends to the page URL.
        assertTrue(url, url.contains("/tour/index.html?app=android&startscene=scene2&isManagementMode=true"));
    }

    @Test
    public void pageObjectButtonActsOnTap() throws Exception {
        // a button on the first page (pages are counted from 0 here) whose action (5) jumps to page 3
        JSONObject pages = new JSONObject("{\"pages\":[{\"page\":0,\"objects\":[{\"mediaType\":1,"
                + "\"location\":{\"x\":100,\"y\":300,\"width\":200,\"height\":60},\"media\":{\"fileName\":\"button.png\",\"resourceId\":5},"
                + "\"action\":{\"actionType\":5,\"objectId\":11,\"jumpPage\":3}}]},"
                + "{\"page\":1,\"objects\":[]},{\"page\":2,\"objects\":[]}]}");
        // Three unencrypted A4 pages.
        installPdf(BOOKLET, pdf(3, null), new JSONObject(), pages);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank, transparent 20×6 image for the button.
        ImageIO.write(new BufferedImage(20, 6, BufferedImage.TYPE_INT_ARGB), "png", png);
        ViewerTestContents.resource(BOOKLET, "button.png", png.toByteArray());
        ContentViewActivity viewer = (ContentViewActivity) open(BOOKLET, ContentViewActivity.class);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The ActionButton inside the first page's container, which has view id 0.
        ActionButton button = find(viewer.findViewById(0), ActionButton.class, false);
        // buttons take one tap a second
        ShadowSystemClock.advanceBy(2, TimeUnit.SECONDS);
        button.performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // jumpPage 3 counts pages from 1, so it lands on index 2.
        assertEquals(2, viewer.getCurrentPageNumber());
    }

    @Test
    public void lockedPdfOpensOnlyWithThePasswordOfItsContentInfo() throws Exception {
        // One encrypted page with user password "secret"; the one PDF serves both contents.
        byte[] pdf = pdf(1, "secret");
        JSONObject onePage = new JSONObject("{\"pages\":[{\"page\":0,\"objects\":[]}]}");
        JSONObject info = new JSONObject();
        // install merges pdfPassword into json.txt.
        info.put("pdfPassword", "secret");
        installPdf(LOCKED_PDF, pdf, info, onePage);
        installPdf(LOCKED_PDF_NO_PASSWORD, pdf, new JSONObject(), onePage);

        Activity viewer = open(LOCKED_PDF, ContentViewActivity.class);
        assertFalse(viewer.isFinishing());
        assertEquals(0, ((ContentViewActivity) viewer).getCurrentPageNumber());
        // Finished so the second viewer opens on its own.
        viewer.finish();

        viewer = open(LOCKED_PDF_NO_PASSWORD, ContentViewActivity.class);
        // Without a password, the viewer finishes itself instead of showing the page.
        assertTrue(viewer.isFinishing());
    }

    /** A PDF content (A4 pages) with the outline, link and page size files its download brings. */
    private static void installPdf(long contentId, byte[] pdf, JSONObject info, JSONObject content) throws Exception {
        ViewerTestContents.install(contentId, "pdf", "Booklet " + contentId, "book.pdf", pdf, info, content);
        StringBuilder sizes = new StringBuilder();
        // pageInfo.json counts pages from 1, while the resources JSON counts them from 0; 595×842
        // points is A4. For 3 pages: {"page":1,...},{"page":2,...},{"page":3,...}.
        for (int page = 1; page <= content.getJSONArray("pages").length(); page++) {
            sizes.append(page > 1 ? "," : "").append("{\"page\":").append(page).append(",\"pageWidth\":595,\"pageHeight\":842}");
        }
        // An empty outline and no links, so the viewer finds every file it reads.
        ViewerTestContents.resource(contentId, "outline.json", "{\"outline\":[]}".getBytes("UTF-8"));
        ViewerTestContents.resource(contentId, "link.json", "{\"pages\":[]}".getBytes("UTF-8"));
        ViewerTestContents.resource(contentId, "pageInfo.json", ("{\"pages\":[" + sizes + "]}").getBytes("UTF-8"));
    }

    private static byte[] pdf(int pages, String password) throws IOException {
        PDDocument document = new PDDocument();
        for (int i = 0; i < pages; i++) {
            document.addPage(new PDPage(PDRectangle.A4));
        }
        if (password != null) {
            // The owner password is "owner" and the user password is the one given, with default
            // permissions and a 128-bit key.
            StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
            policy.setEncryptionKeyLength(128);
            document.protect(policy);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        return out.toByteArray();
    }

    /**
     * Fails unless ActivityHandlingHelper routes the content to viewerClass; runs the new viewer's
     * looper for 1 s before returning.
     */
    private static Activity open(long contentId, Class<? extends Activity> viewerClass) throws Exception {
        Intent intent = ViewerTestContents.viewerIntent(contentId);
        assertEquals(viewerClass.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(viewerClass, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return viewer;
    }

    private static String lastUrl(Activity viewer) {
        // The URL most recently loaded into the first WebView on the screen.
        return Shadows.shadowOf(find(viewer.getWindow().getDecorView(), WebView.class, false)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, boolean exact) {
        // With exact set, only views of exactly that class match; otherwise subclasses match too.
        // The search is depth-first and returns null when nothing matches.
        if (exact ? view.getClass() == type : type.isInstance(view)) {
            return (T) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, exact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
