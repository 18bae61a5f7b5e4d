/*
 * Checks that FileUtil.rename returns the wanted file while that name is free, and after that the
 * first free name with _1, _2 added before the extension.
 */
package com.calnovia.mfcm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void renameTakesTheFirstFreeName() throws Exception {
        File wanted = new File(tmp.getRoot(), "photo.jpg");
        assertEquals(wanted, FileUtil.rename(wanted));
        // rename creates the file it returns, so the next call finds this name taken.
        assertTrue(wanted.exists());
        assertEquals("photo_1.jpg", FileUtil.rename(wanted).getName());
        assertEquals("photo_2.jpg", FileUtil.rename(wanted).getName());
    }
}
