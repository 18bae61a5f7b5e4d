/*
 * Tests ImageActivity showing a server image and a local file, and saving the shown image into
 * Download. imageView() makes the app's ImageView form call, builds the activity from the intent
 * that call started, and waits for its loading dialog to close. save() presses the save button and
 * returns the latest dialog's text, and saved(n) reads back the copy expected as mfcm_ followed by
 * today's yyyyMMdd and n, with a .jpg extension.
 */
package com.calnovia.mfcm.activity;

import static com.calnovia.mfcm.activity.ScreensTest.dialogMessage;
import static com.calnovia.mfcm.activity.ScreensTest.open;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.os.Environment;
import android.widget.ImageView;

import androidx.exifinterface.media.ExifInterface;

import com.calnovia.mfcm.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/** ImageView and ImageView_dir (ImageActivity) and its Save to Download. */
@RunWith(RobolectricTestRunner.class)
public class ImageActivityTest {
    /**
     * Document root of the stub server and home of the test images.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    private static String save(ImageActivity activity) {
        // The save expects the Download folder to exist; mkdirs leaves an existing one as it is.
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs();
        activity.findViewById(R.id.btnSave).performClick();
        return dialogMessage();
    }

    private static BufferedImage saved(int n) throws Exception {
        // Formatted in the default time zone at the moment of the call, so the name matches a copy
        // made the same day.
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        return ImageIO.read(new File(Environment.getExternalStorageDirectory(), "Download/mfcm_" + today + n + ".jpg"));
    }

    /** ImageView as a form calls it on the main screen, and the screen it starts, loaded. */
    private static ImageActivity imageView(String imgurl) throws Exception {
        AppMethodsTest.app();
        AppMethodsTest.form("ImageView", "{\"imgurl\":\"" + imgurl + "\"}");
        // started() supplies the intent the form call launched.
        return loaded(Robolectric.buildActivity(ImageActivity.class, AppMethodsTest.started()).setup().get());
    }

    private static ImageActivity loaded(ImageActivity activity) throws Exception {
        // Taken right after setup, the latest dialog is the loading one; waitFor does not fail on
        // timeout.
        Dialog loading = ShadowDialog.getLatestDialog();
        ScreensTest.waitFor(() -> !loading.isShowing());
        return activity;
    }

    @Test
    public void imageViewShowsTheServersImageUprightAndSavesIt() throws Exception {
        File photo = new File(tmp.getRoot(), "site.jpg");
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        // Tags the 64x48 image as rotated 90 degrees, so it shows upright as 48 wide, and the
        // saved copy is expected to be 64 high.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        StubServer server = new StubServer(tmp.getRoot()).start();
        try {
            ImageActivity activity = imageView("/site.jpg");
            assertEquals(48, ((ImageView) activity.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());
            assertEquals("이미지가 저장되었습니다.", save(activity));
            assertEquals(64, saved(1).getHeight());

            ImageActivity missing = imageView("/none.jpg");
            // A path the server does not have leaves nothing to save.
            assertEquals("저장할 이미지가 없습니다.", save(missing));
        } finally {
            server.stop();
        }
    }

    @Test
    public void imageViewDirShowsALocalFileAndSavesNumberedCopies() throws Exception {
        File photo = tmp.newFile("local.png");
        ImageIO.write(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB), "png", photo);
        // Extras are given as name, value pairs.
        ImageActivity activity = open(ImageActivity.class, "gu", "dir", "imgdir", photo.getPath(), "downloadyn", "Y");
        assertEquals(30, ((ImageView) activity.findViewById(R.id.imageView)).getDrawable().getIntrinsicWidth());

        // The first save makes copy 1, so the next one is expected to make copy 2.
        save(activity);
        assertEquals("이미지가 저장되었습니다.", save(activity));
        assertEquals(30, saved(1).getWidth());
        assertEquals(20, saved(2).getHeight());

        // another file of today's date in Download, such as a screenshot, is passed over
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Another file with today's date but a different prefix; numbering is expected to go on at
        // 3.
        new File(Environment.getExternalStorageDirectory(), "Download/Screenshot_" + today + "-101010.png").createNewFile();
        assertEquals("이미지가 저장되었습니다.", save(activity));
        assertEquals(30, saved(3).getWidth());
    }
}
