package jp.ralnovio.abook.abv.editions;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ListView;

import jp.ralnovio.abook.abv.bl.BlTestEnvironment;
import jp.ralnovio.abook.abv.bl.dto.ProjectDto;
import jp.ralnovio.abook.abv.bl.logic.AbstractLogic;
import jp.ralnovio.abook.abv.bl.logic.ProjectLogic;
import jp.ralnovio.abook.abv.launcher.android.R;
import jp.ralnovio.abook.abv.ui.home.activity.ProjectListActivity;
import jp.ralnovio.stubs.device.MediaStoreStandIn;

/**
 * J19 panorama project from the launcher (Check edition; a class of its own, as the app's run leaves
 * the server's projects changed): the project has no content yet, so 作業 opens the entry dialog;
 * 画像を選択 asks a gallery, which answers with a photo of the device's media store; 登録 sends it, the
 * server makes it the project's main content, and the next sync brings that content (the
 * content-creating flag cleared).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class PanoramaJobTest {

    @After
    public void tearDown() {
        AppRun.reset();
    }

    @Test
    public void photoSentForThePanoramaProjectBecomesItsContent() throws Exception {
        AppRun.prepare(5, false);
        ProjectListActivity projects = AppRun.startUntil(ProjectListActivity.class);
        ListView list = ProjectJobTest.listed(projects);
        list.getAdapter().getView(1, null, list).findViewById(R.id.btn_work).performClick();
        Dialog entry = ShadowDialog.getLatestDialog();
        entry.findViewById(R.id.select_image).performClick();
        Intent chooser = shadowOf(projects).getNextStartedActivityForResult().intent;

        // the gallery's photo: a JPEG in the device's media store
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ContentResolver resolver = projects.getContentResolver();
        Uri photo = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = resolver.openOutputStream(photo)) {
            ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        shadowOf(projects).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        entry.findViewById(R.id.btn_entry).performClick();

        // the server makes content 4 (the sample has 3): a tour folder whose index.html shows the photo
        AppRun.await("the panorama content on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Files.exists(BlTestEnvironment.serverState().resolve("contents/4/resources/panoImage/index.html"));
            }
        });
        AppRun.await("the project's content synchronised", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ProjectDto project = AbstractLogic.getLogic(ProjectLogic.class).getProject(2L);
                return project.contentId != null && project.contentId == 4L && !project.contentCreatingFlg;
            }
        });
    }
}
