package com.valdanor.pinduoduo.arch.vita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.valdanor.pinduoduo.arch.vita.cleaner.CleanController;
import com.valdanor.pinduoduo.arch.vita.fs.ComponentManager;
import com.valdanor.pinduoduo.arch.vita.fs.comp.ReadableVitaCompImpl;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;
import com.valdanor.pinduoduo.arch.vita.runtime.VitaContext;
import com.valdanor.pinduoduo.mmkv.MmkvFactory;
import com.valdanor.pinduoduo.mmkv.MmkvLibLoader;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Job 2: an installed component is read through loadResourcePath and getComponentDir, and
 * uninstallComp takes it away.
 */
@RunWith(RobolectricTestRunner.class)
public class VitaReadCompTest {

    @Test
    public void installedComponentIsReadAndUninstalled() throws Exception {
        VitaManager manager = startVita();

        String compId = "com.test.readable";
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = compId;
        info.version = "1.0.1";
        info.dirName = compId;
        File compDir = new File(VitaContext.getDirForComponent(compId), info.dirName);
        assertTrue(compDir.mkdirs() || compDir.isDirectory());
        File file = new File(compDir, "page/index.html");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), "<html/>".getBytes(StandardCharsets.UTF_8));
        // The manifest a component ships with: which files belong to it.
        Files.write(new File(compDir, compId + ".manifest").toPath(),
                "PDD_MANIFEST\nVERSION:1.0.1\nKEEP:\npage/index.html\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(info));

        assertEquals(compDir.getAbsolutePath(), new File(manager.getComponentDir(compId)).getAbsolutePath());
        assertEquals(file.getAbsolutePath(), new File(manager.loadResourcePath(compId, "page/index.html")).getAbsolutePath());
        assertEquals("1.0.1", manager.getComponentVersion(compId));
        // ".." names the parent of the component dir and is not handed out.
        assertNull(new ReadableVitaCompImpl(info, null).getFile(".."));

        assertTrue(manager.uninstallComp(compId));
        assertNull(manager.loadResourcePath(compId, "page/index.html"));
        long end = System.currentTimeMillis() + 10_000;
        while (file.exists() && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        assertFalse(file.exists());

        // Uninstalling one version removes the record and reports success.
        String verCompId = "com.test.readable.version";
        LocalComponentInfo verInfo = new LocalComponentInfo();
        verInfo.uniqueName = verCompId;
        verInfo.version = "1.0.1";
        verInfo.dirName = verCompId;
        File verDir = new File(VitaContext.getDirForComponent(verCompId), verInfo.dirName);
        assertTrue(verDir.mkdirs() || verDir.isDirectory());
        assertTrue(VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(verInfo));
        assertTrue(manager.uninstallComp(verCompId, "1.0.1"));
        assertNull(manager.getComponentDir(verCompId));
    }

    @Test
    public void installedComponentIsFoundByItsUri() throws Exception {
        VitaManager manager = startVita();
        // Builds the uri index, which follows the component events from here on.
        manager.uriLoadBuilder();

        // A component that declares the https schema: each file of its md5checker gets a uri.
        String compId = "com.test.uri";
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = compId;
        info.version = "1.0.1";
        info.dirName = compId;
        info.schemas = new ArrayList<>(Collections.singletonList("https"));
        File compDir = new File(VitaContext.getDirForComponent(compId), info.dirName);
        File file = new File(compDir, "page/app.js");
        assertTrue(file.getParentFile().mkdirs() || file.getParentFile().isDirectory());
        Files.write(file.toPath(), "var a;".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(compDir, compId + ".md5checker").toPath(), ("{\"component_id\":\"" + compId
                + "\",\"version\":\"1.0.1\",\"md5_list\":{\"page/app.js\":{\"length\":6,\"md5\":\"x\"}}}")
                .getBytes(StandardCharsets.UTF_8));
        assertTrue(VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(info));

        VitaUriFile found = manager.uriLoadBuilder().load("https://page/app.js");
        assertNotNull(found);
        assertEquals(file.getAbsolutePath(), found.getPath());

        assertTrue(manager.uninstallComp(compId));
        assertNull(manager.uriLoadBuilder().load("https://page/app.js"));
    }

    @Test
    public void cleanRecordIsDroppedWhenItsComponentIsRemoved() throws Exception {
        VitaManager manager = startVita();

        // An earlier clean took this component's 2048 bytes; it was installed again since.
        String compId = "com.test.cleaned";
        VitaContext.getVitaProvider().provideMmkv("vita_comp_clean_record", true, null).putLong(compId, 2048L);
        CleanController cleaner = VitaContext.getModuleProvider().getCleaner();
        assertEquals(Long.valueOf(2048L), cleaner.getCleanRecord().get(compId));
        LocalComponentInfo info = new LocalComponentInfo();
        info.uniqueName = compId;
        info.version = "1.0.1";
        info.dirName = compId;
        File compDir = new File(VitaContext.getDirForComponent(compId), info.dirName);
        assertTrue(compDir.mkdirs() || compDir.isDirectory());
        assertTrue(VitaContext.getModuleProvider().getLocalComponentRepo().addLocalComp(info));

        assertTrue(manager.uninstallComp(compId));
        assertFalse(cleaner.getCleanRecord().containsKey(compId));
    }

    @Test
    public void interruptedWaitersKeepWaitingForTheComponentLock() throws Exception {
        startVita();
        ComponentManager comp = VitaContext.getFileSystem().getComponentManager("com.test.locked");
        // An update holds the component's write lock; a GC and then a reader wait for it.
        assertTrue(comp.tryLock("update", 1000));
        CountDownLatch gcLocked = new CountDownLatch(1);
        Thread gc = new Thread(() -> {
            comp.lockForGc("gc");
            gcLocked.countDown();
        });
        gc.start();
        Thread.sleep(200);
        gc.interrupt();
        assertFalse(gcLocked.await(300, TimeUnit.MILLISECONDS));
        comp.unlock("update");
        assertTrue(gcLocked.await(5, TimeUnit.SECONDS));

        CountDownLatch readLocked = new CountDownLatch(1);
        Thread reader = new Thread(() -> {
            comp.acquireLock("read");
            readLocked.countDown();
        });
        reader.start();
        Thread.sleep(200);
        reader.interrupt();
        assertFalse(readLocked.await(300, TimeUnit.MILLISECONDS));
        comp.releaseGcLock("gc");
        assertTrue(readLocked.await(5, TimeUnit.SECONDS));
        comp.releaseLock("read");
    }

    /** The app context and MMKV, as the app's start sets them, then the Vita manager. */
    private static VitaManager startVita() {
        Application app = RuntimeEnvironment.getApplication();
        NewBaseApplication.context = app;
        NewBaseApplication.application = app;
        MmkvFactory.init(app, app.getPackageName(), true, false, true, new MmkvLibLoader() {
            @Override
            public boolean isInitAllowed() {
                return true;
            }

            @Override
            public void loadLibrary(String libName) {
            }
        });
        return VitaManager.get();
    }
}
