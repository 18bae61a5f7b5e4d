/*
 * Robolectric tests that drive the photo grid, its detail pager, the URL-list pager and the
 * barcode scanner. Network tests start a StubServer over the temporary folder and expect the app's
 * requests to be answered from files written there; the @After hook stops whichever server a test
 * started. Downloads finish on background threads and post to the main looper, so the tests poll
 * with waitFor or by idling the looper in loops. The scanner tests build the scan intent with
 * IntentIntegrator, feed a synthetic NV21 frame through the shadow camera's preview callback, and
 * read the activity's result.
 */
package com.calnovia.mfcm.activity;

import static com.calnovia.mfcm.activity.ScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.calnovia.mfcm.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jalvetor.framework.util.FilePBE;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import stubserver.StubServer;

/**
 * zipFileDownload (GridActivity, then GridDetailActivity) and ImageListView from the stub server, and
 * ScanBarcode (CustomScannerActivity) fed a camera frame.
 */
@RunWith(RobolectricTestRunner.class)
public class GridAndScannerTest {
    /**
     * Passed both to setRequestCode and to parseActivityResult, so the scan intent and the result
     * parsing use the same code.
     */
    private static final int SCANNER_REQ_CODE = 49374; // TalrifenActivityExt.SCANNER_REQ_CODE
    /**
     * Its root is the stub server's document root in each network test, and it also holds the
     * generated images and zip.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private StubServer server;

    /**
     * Null in tests that never start a server, such as the scanner and back-press tests.
     */
    @After public void stopServer() { if (server != null) server.stop(); }

    /**
     * Writes an all-black image, since a TYPE_INT_RGB BufferedImage starts zero-filled, into the
     * folder root; a repeated name overwrites the earlier file.
     */
    private File png(String name, int width, int height) throws Exception {
        File file = new File(tmp.getRoot(), name);
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /**
     * setup() runs the activity through create, start and resume; the title extra is what the
     * detail pager later shows as its title.
     */
    private static ActivityController<GridActivity> openGrid(String filePath) {
        // as callMethod's openGridView
        return Robolectric.buildActivity(GridActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                GridActivity.class).putExtra("filePath", filePath).putExtra("fileName", "현장사진")).setup();
    }

    @Test
    public void zipFileDownloadShowsDecryptedThumbnailsAndOpensOneInThePager() throws Exception {
        // The asserts below expect 1200x900 to become a thumbnail 225 high (a quarter), 200x600 to
        // become 100 wide (a half), and 100x80 to stay 80 high.
        int[][] sizes = {{1200, 900}, {200, 600}, {100, 80}};
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.getRoot(), "photos.zip")))) {
            for (int i = 0; i < sizes.length; i++) {
                // A fresh file per round, so each encrypted copy is separate while the reused
                // plain.png is overwritten.
                File encrypted = tmp.newFile();
                // Each zip entry holds the FilePBE-encrypted bytes rather than a readable PNG, so
                // the grid has to decrypt before it can decode.
                FilePBE.encryptor(png("plain.png", sizes[i][0], sizes[i][1]).getPath(), encrypted.getPath());
                // The index-based asserts assume mBitmaps follows this entry order, p1 to p3.
                zip.putNextEntry(new ZipEntry("p" + (i + 1) + ".png"));
                zip.write(Files.readAllBytes(encrypted.toPath()));
            }
        }
        // Started only after the try block has closed the zip, so the served photos.zip is
        // complete.
        server = new StubServer(tmp.getRoot()).start();

        GridActivity grid = openGrid("https://dev-app.example/photos.zip").get();
        // mBitmaps is static on GridActivity and filled off the main thread; waitFor gives up
        // after ten seconds without failing, so the asserts below do the checking.
        waitFor(() -> GridActivity.mBitmaps.size() == 3);
        assertEquals(grid, GridActivity.getInstance());
        assertEquals(225, GridActivity.mBitmaps.get(0).getHeight());
        assertEquals(100, GridActivity.mBitmaps.get(1).getWidth());
        assertEquals(80, GridActivity.mBitmaps.get(2).getHeight());
        RecyclerView thumbnails = grid.findViewById(R.id.recyclerView);
        // Holders appear only after layout passes on the looper, so wait until the last of the
        // three is bound.
        waitFor(() -> thumbnails.findViewHolderForAdapterPosition(2) != null);
        View second = thumbnails.findViewHolderForAdapterPosition(1).itemView;
        // Labels are one-based: adapter position 1 shows "(2)".
        assertEquals("(2)", ((TextView) second.findViewById(R.id.imageNumber)).getText().toString());

        second.findViewById(R.id.imageView).performClick();
        // Robolectric records the started intent instead of launching it, so the test builds the
        // detail activity from that intent itself.
        Intent detail = shadowOf(grid).getNextStartedActivity();
        GridDetailActivity pager = Robolectric.buildActivity(GridDetailActivity.class, detail).setup().get();
        // The pager opens on the clicked index 1, and its counter reads one-based "2 / 3".
        assertEquals(1, ((ViewPager2) pager.findViewById(R.id.viewPager2)).getCurrentItem());
        assertEquals("2 / 3", ((TextView) pager.findViewById(R.id.txtView_pageNum)).getText().toString());
        assertEquals("현장사진", ((TextView) pager.findViewById(R.id.title)).getText().toString());
        // At the half scale above this bitmap would be 300 high; 600 is the original height,
        // expected once the detail pager has it.
        assertEquals(600, GridActivity.mBitmaps.get(1).getHeight());
    }

    @Test
    public void aFailedDownloadShowsTheServerCode() throws Exception {
        // Nothing is written under the root, so the request for missing.zip gets a 404.
        server = new StubServer(tmp.getRoot()).start();
        ActivityController<GridActivity> grid = openGrid("https://dev-app.example/missing.zip");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("서버오류 코드 : 404", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // the dialog's button closes the screen, and its unpacking timeout goes with it
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        grid.destroy();
        // idleFor advances the looper's clock and runs every task due within three minutes,
        // without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        // The latest dialog is still the 404 one, so nothing left on the looper raised another
        // after the screen was destroyed.
        assertEquals("서버오류 코드 : 404", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void imageListViewPagesThroughTheUrls() throws Exception {
        ArrayList<String> urls = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            // a.png is 60 wide while b and c are 40, so an image from a can be told from the
            // others by width.
            png(name + ".png", name.equals("a") ? 60 : 40, 30);
            urls.add("https://dev-app.example/" + name + ".png");
        }
        server = new StubServer(tmp.getRoot()).start();
        // as callMethod's openImageListView
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GridDetailActivity.class)
                .putStringArrayListExtra("imgList", urls).putExtra("position", 1).putExtra("file_type", "IMGLIST");
        ViewPager2 pager = Robolectric.buildActivity(GridDetailActivity.class, intent).setup().get()
                .findViewById(R.id.viewPager2);
        // The asserted pages fit image index = page mod 3: 30001 mod 3 = 1 gives b.png, 30002
        // gives c.png, and 30003 wraps to a.png.
        assertEquals(30001, pager.getCurrentItem());
        assertShown(pager, 30001, "/b.png");
        // false jumps straight to the page without a smooth scroll.
        pager.setCurrentItem(30002, false);
        assertShown(pager, 30002, "/c.png");

        // a holder bound to another page starts unturned, and a load for its earlier page doesn't land
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        RecyclerView.ViewHolder holder = pages.findViewHolderForAdapterPosition(30002);
        ImageView image = holder.itemView.findViewById(R.id.image);
        // Rotates the image on page 30002 before the same holder is rebound to page 30003, that is
        // a.png.
        holder.itemView.findViewById(R.id.btn_rotation_right).performClick();
        pages.getAdapter().bindViewHolder(holder, 30003);
        assertEquals(0f, image.getRotation(), 0f);
        // Rebinding to 30002 starts its load again while the 30003 load may still be pending.
        pages.getAdapter().bindViewHolder(holder, 30002);
        // About a second of real time with the looper idled every 20 ms, so background loads have
        // time to post their results.
        for (int i = 0; i < 50; i++, Thread.sleep(20)) shadowOf(Looper.getMainLooper()).idle();
        // 40 is c.png's width; 60 would mean the a.png load for page 30003 had landed on this
        // holder.
        assertEquals(40, image.getDrawable().getIntrinsicWidth());
    }

    private void assertShown(ViewPager2 pager, int page, String path) throws Exception {
        RecyclerView pages = (RecyclerView) pager.getChildAt(0);
        BooleanSupplier shown = () -> pages.findViewHolderForAdapterPosition(page) != null && ((ImageView) pages
                .findViewHolderForAdapterPosition(page).itemView.findViewById(R.id.image)).getDrawable() != null;
        waitFor(shown);
        // waitFor returns on timeout without failing, hence the repeated check here.
        assertTrue(shown.getAsBoolean());
        // The server records each request; the path must match exactly, for example "/b.png".
        assertTrue(server.getRequests().stream().anyMatch(r -> r.path.equals(path)));
    }

    @Test
    public void theDetailPagerWithoutAPositionCloses() {
        // An intent with no extras at all, so there is no position to show.
        GridDetailActivity pager = Robolectric.buildActivity(GridDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), GridDetailActivity.class)).setup().get();
        assertEquals(pager.getString(R.string.no_detail_image), ShadowToast.getTextOfLatestToast());
        assertTrue(pager.isFinishing());
    }

    private static CustomScannerActivity openScanner() {
        // as callMethod's ScanBarcode
        IntentIntegrator integrator = new IntentIntegrator(Robolectric.buildActivity(Activity.class).setup().get());
        integrator.setCaptureActivity(CustomScannerActivity.class);
        integrator.setRequestCode(SCANNER_REQ_CODE);
        integrator.setOrientationLocked(false);
        // The activity is built directly from createScanIntent() instead of being launched for a
        // result.
        return Robolectric.buildActivity(CustomScannerActivity.class, integrator.createScanIntent()).setup().get();
    }

    private static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the runtime class itself, not its superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            // Turns a missing or unreadable field into a test failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void scanBarcodeReturnsTheScannedText() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Registers camera id 0 as back-facing so the scanner finds a camera to open.
        ShadowCamera.addCameraInfo(0, back);
        // Granted up front so the scanner opens the camera instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Every media file is reported as 200 ms long with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(beep -> new ShadowMediaPlayer.MediaInfo(200, 0)); // the scan beep
        CustomScannerActivity scanner = openScanner();

        BarcodeView scanView = ((DecoratedBarcodeView) scanner.findViewById(R.id.zxing_barcode_scanner)).getBarcodeView();
        TextureView preview = (TextureView) scanView.getChildAt(0);
        SurfaceTexture texture = new SurfaceTexture(0);
        preview.setSurfaceTexture(texture);
        // The shadow never creates a surface, so the test calls the listener itself; that starts
        // opening the camera on a background thread.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, preview.getWidth(), preview.getHeight());
        Object cameraManager = field(scanView.getCameraInstance(), "cameraManager");
        // The camera opens asynchronously, so wait until the manager's private field is set.
        waitFor(() -> field(cameraManager, "camera") != null);
        Camera camera = (Camera) field(cameraManager, "camera");

        // an NV21 frame, white with a QR code in its middle
        Camera.Size size = camera.getParameters().getPreviewSize();
        // NV21 holds a full-size luma plane of width*height bytes, then interleaved chroma at a
        // quarter resolution, half as many bytes again; for a 640x480 preview, 307200 + 153600 =
        // 460800.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, 0, size.width * size.height, (byte) 255);
        // 128 is neutral chroma, so the frame carries no colour.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 128);
        // A square half the shorter side, centred: for 640x480, side 240, left 200, top 120.
        int side = Math.min(size.width, size.height) / 2, left = (size.width - side) / 2, top = (size.height - side) / 2;
        BitMatrix qr = new QRCodeWriter().encode("MFCM-4711", BarcodeFormat.QR_CODE, side, side);
        for (int y = 0; y < side; y++) {
            // Dark modules become luma 0 at the row-major index (top + y) * width + left + x.
            for (int x = 0; x < side; x++) if (qr.get(x, y)) frame[(top + y) * size.width + left + x] = 0;
        }
        // Decoding runs off the main thread, so each frame gets real time and then looper time to
        // deliver a result; the loop stops once the scanner finishes.
        for (int i = 0; i < 100 && !scanner.isFinishing(); i++) {
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        // parseActivityResult pulls the decoded text out of the result intent.
        assertEquals("MFCM-4711", IntentIntegrator.parseActivityResult(SCANNER_REQ_CODE, Activity.RESULT_OK,
                shadowOf(scanner).getResultIntent()).getContents());
    }

    @Test
    public void aSecondBackPressWithinTwoSecondsClosesTheScanner() {
        CustomScannerActivity scanner = openScanner();
        scanner.onBackPressed();
        // 2.5 s passes, outside the two-second window of the first press.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        scanner.onBackPressed();
        // The second press came too late to close the scanner and only starts a new window.
        assertFalse(scanner.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        scanner.onBackPressed();
        // The third press falls one second after the second, inside its window, so the scanner
        // closes.
        assertTrue(scanner.isFinishing());
    }
}
