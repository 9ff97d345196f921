package com.valdanor.pinduoduo.so_loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import com.valdanor.pinduoduo.putils.NewBaseApplication;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Job 6: the dynamic directory wins when it holds the library, other names go to
 * System.loadLibrary, and a library that neither has ends in UnsatisfiedLinkError.
 */
@RunWith(RobolectricTestRunner.class)
public class PddSoLoaderTest {

    @Test
    public void loadsFromDynamicDirElseSystemAndFailsForMissingDynamicSo() throws Throwable {
        Application app = RuntimeEnvironment.getApplication();
        NewBaseApplication.context = app;

        // Any plain shared object of the host serves as the fetched library.
        File hostLib = new File("/usr/lib/x86_64-linux-gnu/libz.so.1");
        if (!hostLib.exists()) {
            hostLib = new File("/lib/x86_64-linux-gnu/libz.so.1");
        }
        Assume.assumeTrue(hostLib.exists());

        File versionDir = new File(PddSoLoader.getSoDirPath(), "libhostz_1.0_1");
        assertTrue(versionDir.mkdirs() || versionDir.isDirectory());
        File soFile = new File(versionDir, "libhostz.so");
        Files.copy(hostLib.toPath(), soFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        PddSoLoader.putLibToVersion("hostz", "1.0");
        PddSoLoader.addBuildInSo("hostz");

        PddSoLoader.loadLibrary(app, "hostz");
        assertEquals(soFile.getAbsolutePath(), PddSoLoader.getLoadedPath("hostz"));

        // libz of the host is on java.library.path.
        PddSoLoader.loadLibrary(app, "z");
        assertTrue(PddSoLoader.getLoadTime("z") >= 0);
        assertEquals(null, PddSoLoader.getLoadedPath("z"));

        try {
            PddSoLoader.loadLibrary(app, "no_such_system_lib");
            fail("a library that nobody has must not load");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(PddSoLoader.getLoadTime("no_such_system_lib") < 0);
        }

        PddSoLoader.addBuildInSo("pxing_android");
        try {
            PddSoLoader.loadLibrary(app, "pxing_android");
            fail("a dynamic so that was never fetched must not load");
        } catch (UnsatisfiedLinkError expected) {
            assertTrue(PddSoLoader.getLoadTime("pxing_android") < 0);
        }
    }
}
