package jp.ralnovio.abook.abv.ui.viewer.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.VideoView;

import jp.ralnovio.abook.abv.bl.common.ABVEnvironment;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.viewer.ViewerTestContents;

/**
 * The viewers of the other content types, started with the intents of ActivityHandlingHelper: the
 * sample image and HTML contents of the server replacement, and a movie, a music, a survey and a
 * panorama content put into the content folder as their download leaves them.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewersTest {

    private static final long MOVIE = 91, MUSIC = 92, SURVEY = 93, PANORAMA = 94, LOCKED_PDF = 95, LOCKED_PDF_NO_PASSWORD = 96;

    @Before
    public void setUp() throws Exception {
        ViewerTestContents.download(ViewerTestContents.IMAGE, ViewerTestContents.HTML);
    }

    @Test
    public void imageIsShownFittedAndATapTogglesTheToolbar() throws Exception {
        Activity viewer = open(ViewerTestContents.IMAGE, ImageViewActivity.class);
        ImageView image = find(viewer.getWindow().getDecorView(), ImageView.class, true);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertTrue(bitmap.getWidth() <= viewer.getWindow().getDecorView().getWidth());
        View toolbar = viewer.findViewById(R.id.btn_exit);
        boolean shown = toolbar.isShown();
        ((View) image.getParent()).performClick();
        assertEquals(!shown, toolbar.isShown());
    }

    @Test
    public void htmlContentIsLoadedFromItsExtractedFolder() throws Exception {
        Activity viewer = open(ViewerTestContents.HTML, HTMLWebViewActivity.class);
        String url = lastUrl(viewer);
        assertTrue(url, url.startsWith("file://") && url.endsWith("/index/index.html"));
        assertTrue(new File(url.substring("file://".length())).isFile());
    }

    @Test
    public void movieStartsPlaying() throws Exception {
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
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(30000, 0));
        // opened from the home screen, which asks for the microphone first (ActivityHandlingHelper's intent)
        Intent intent = new Intent();
        intent.putExtra("contentId", MUSIC);
        intent.putExtra("FILEPATH", path);
        intent.putExtra("contentType", "music");
        intent.putExtra("contentName", "Song");
        AudioPlayActivity viewer = Robolectric.buildActivity(AudioPlayActivity.class, intent).setup().get();
        SeekBar position = find(viewer.getWindow().getDecorView(), SeekBar.class, false);
        assertEquals(30000, position.getMax());
        ImageButton play = find((ViewGroup) position.getParent(), ImageButton.class, false);
        // playing from the start: the button offers the pause
        assertEquals(android.R.drawable.ic_media_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_play, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
        play.performClick();
        assertEquals(android.R.drawable.ic_media_pause, Shadows.shadowOf(play.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void surveyIsOpenedInTheSurveyViewer() throws Exception {
        JSONObject survey = new JSONObject();
        survey.put("enqueteId", 7);
        survey.put("replyLimit", 0);
        ViewerTestContents.install(SURVEY, "enquete", "Survey", "survey.zip",
                ViewerTestContents.htmlZip("<html><body>Q1</body></html>"), survey, new JSONObject());
        Activity viewer = open(SURVEY, EnqueteWebViewActivity.class);
        assertEquals(7, viewer.getIntent().getLongExtra("abEnqueteId", 0));
        assertTrue(lastUrl(viewer).contains("/survey/index.html"));
    }

    @Test
    public void panoramaIsOpenedAtItsFirstSceneInTheWebViewer() throws Exception {
        ViewerTestContents.install(PANORAMA, "panoImage", "Tour", "tour.zip",
                ViewerTestContents.htmlZip("<html><body>pano</body></html>"), new JSONObject(), new JSONObject());
        Activity viewer = open(PANORAMA, HTMLWebViewActivity.class);
        String url = lastUrl(viewer);
        assertTrue(url, url.contains("/tour/index.html?app=android&startscene=scene2&isManagementMode=true"));
    }

    @Test
    public void lockedPdfOpensOnlyWithThePasswordOfItsContentInfo() throws Exception {
        byte[] pdf = lockedPdf("secret");
        JSONObject onePage = new JSONObject("{\"pages\":[{\"page\":1,\"objects\":[]}]}");
        JSONObject info = new JSONObject();
        info.put("pdfPassword", "secret");
        ViewerTestContents.install(LOCKED_PDF, "pdf", "Locked", "locked.pdf", pdf, info, onePage);
        ViewerTestContents.install(LOCKED_PDF_NO_PASSWORD, "pdf", "Locked too", "locked.pdf", pdf, new JSONObject(), onePage);
        for (long id : new long[] {LOCKED_PDF, LOCKED_PDF_NO_PASSWORD}) {
            ViewerTestContents.resource(id, "outline.json", "{\"outline\":[]}");
            ViewerTestContents.resource(id, "link.json", "{\"pages\":[]}");
            ViewerTestContents.resource(id, "pageInfo.json", "{\"pages\":[{\"page\":1,\"pageWidth\":595,\"pageHeight\":842}]}");
        }

        Activity viewer = open(LOCKED_PDF, ContentViewActivity.class);
        assertFalse(viewer.isFinishing());
        assertEquals(0, ((ContentViewActivity) viewer).getCurrentPageNumber());
        viewer.finish();

        viewer = open(LOCKED_PDF_NO_PASSWORD, ContentViewActivity.class);
        assertTrue(viewer.isFinishing());
    }

    private static byte[] lockedPdf(String password) throws IOException {
        PDDocument document = new PDDocument();
        document.addPage(new PDPage(PDRectangle.A4));
        StandardProtectionPolicy policy = new StandardProtectionPolicy("owner", password, new AccessPermission());
        policy.setEncryptionKeyLength(128);
        document.protect(policy);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        document.save(out);
        document.close();
        return out.toByteArray();
    }

    private static Activity open(long contentId, Class<? extends Activity> viewerClass) throws Exception {
        Intent intent = ViewerTestContents.viewerIntent(contentId);
        assertEquals(viewerClass.getName(), intent.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(viewerClass, intent).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return viewer;
    }

    private static String lastUrl(Activity viewer) {
        return Shadows.shadowOf(find(viewer.getWindow().getDecorView(), WebView.class, false)).getLastLoadedUrl();
    }

    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type, boolean exact) {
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
