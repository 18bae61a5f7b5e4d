/*
 * Checks that the zip download task fetches an archive from the local StubServer, unpacks it into
 * the given folder, deletes the archive and answers "ok", and that an archive the server does not
 * have makes it answer "fail". The helper starts the task, waits for its background work, then
 * drains the main looper so that onPostExecute has run before its answer is read.
 */
package com.calnovia.mfcm.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AsyncZipDownloadTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the task with (localDir, url) and returns the string that onPostExecute received, or
     * null if it never ran.
     */
    private String download(String localDir, String url) throws Exception {
        // A one-element array lets the anonymous subclass hand its result out, because captured
        // locals must be effectively final.
        String[] answer = new String[1];
        AsyncZipDownload task = new AsyncZipDownload(RuntimeEnvironment.getApplication()) {
            @Override
            protected void onPostExecute(String res) {
                super.onPostExecute(res);
                answer[0] = res;
            }
        };
        task.execute(localDir, url);
        // Waits at most 30 seconds for the background work; onPostExecute is only posted to the
        // main looper, so the idle below is needed before reading answer[0].
        task.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void downloadsAndUnzipsTheOcrDataOrAnswersFail() throws Exception {
        File site = tmp.newFolder("site");
        new File(site, "selvy").mkdirs();
        // The archive holds a directory entry and then a file inside it, so unpacking has to make
        // roms/ before it writes model.dat.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(site, "selvy/selvy.zip")))) {
            zip.putNextEntry(new ZipEntry("roms/"));
            zip.putNextEntry(new ZipEntry("roms/model.dat"));
            zip.write("ocr model".getBytes("UTF-8"));
        }
        // Nothing creates this folder beforehand; the checks below find the unpacked file in it.
        File local = new File(tmp.getRoot(), "sdcard/selvy/");
        StubServer server = new StubServer(site).start();
        try {
            assertEquals("ok", download(local.getPath() + "/", "https://appdev.vendor.example/selvy/selvy.zip"));
            assertEquals("ocr model", new String(Files.readAllBytes(new File(local, "roms/model.dat").toPath()), "UTF-8"));
            assertFalse(new File(local, "selvy.zip").exists());

            // missing.zip is not in the site folder, so the server does not serve it.
            assertEquals("fail", download(local.getPath() + "/", "https://appdev.vendor.example/selvy/missing.zip"));
        } finally {
            // Stopping in finally frees ports 80 and 443 even when an assertion fails.
            server.stop();
        }
    }
}
