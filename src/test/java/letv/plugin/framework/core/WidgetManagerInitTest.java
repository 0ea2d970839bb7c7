/*
 * Tests of WidgetManager initialisation. They cover installing prebuilt apks, applying downloaded
 * upgrades, unpacking native libraries, reinstalling after a host version change, list-driven init
 * and dev mode, re-init in a new process, listeners and exit, and the host's minimum-version
 * check. Each init runs through initAndWait. Received framework events are then in
 * frameworkEvents, and installed widgets are compared as id:version strings through ids.
 * upgradesCompleted counts how often a stub upgrader was told its downloads were handled.
 */
package letv.plugin.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;

import com.stv.upgrade.UpgradeInterface;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.event.FrameworkEvent;
import letv.plugin.framework.listener.FrameworkEventListener;
import letv.plugin.framework.testing.FrameworkTestCase;
import letv.plugin.framework.testing.WidgetApks;

public class WidgetManagerInitTest extends FrameworkTestCase {

    /**
     * This counts onUpgradeCompleted calls across every upgrader a test builds, so it keeps
     * growing over several inits.
     */
    private int upgradesCompleted;

    /**
     * Builds an upgrader that reports the given paths as downloaded files. With no arguments, it
     * reports an empty list.
     */
    private UpgradeInterface upgrader(final String... downloaded) {
        return new UpgradeInterface() {
            @Override
            public List<String> getDownloadedFiles() {
                return Arrays.asList(downloaded);
            }

            @Override
            public void onUpgradeCompleted() {
                upgradesCompleted++;
            }
        };
    }

    @Test
    public void initInstallsPrebuiltWidgetsThenLaterUpgrades() throws Exception {
        // The prebuilt folder gets two versions of one widget, a second widget, one apk built from
        // the future template and a non-apk file. Only the highest demo version and the other
        // widget end up installed.
        prebuilt("demo", "letv.widget.demo", 1);
        prebuilt("demo", "letv.widget.demo", 2);
        File other = prebuilt("demo", "letv.widget.other", 1);
        prebuilt("future", "letv.widget.future", 1);
        assertTrue(new File(prebuiltDir, "notes.txt").createNewFile());

        initAndWait(() -> WidgetManager.init(app, upgrader()));

        // One init sends event 1 and then event 2.
        assertEquals(Arrays.asList(1, 2), frameworkEvents);
        assertEquals(WidgetManager.WidgetManagerState.INITIALIZED, WidgetManager.getCurrentState());
        assertEquals(Arrays.asList("letv.widget.demo:2", "letv.widget.other:1"), ids(WidgetManager.getInstalledWidgets()));
        assertFalse(new File(installDir(), "notes.txt").exists());
        // The older demo version is not left in the install folder.
        assertFalse(new File(installDir(), "letv.widget.demo-1.apk").exists());
        // The future widget is not installed; getIssueType for it returns type 1 instead.
        assertEquals(1, WidgetManager.getIssueType("letv.widget.future").getType());
        assertTrue(new File(WidgetManager.getWidget("letv.widget.other").getDexDir()).isDirectory());
        // The upgrader is told once, even though it listed no downloads.
        assertEquals(1, upgradesCompleted);

        // Same host version: the prebuilt copy is not redone, the downloaded apk is added.
        WidgetManager.exit();
        // Deleting other's installed copy shows that the next init skips the prebuilt copy: other
        // stays missing, while the downloaded apk is installed.
        assertTrue(new File(installDir(), other.getName()).delete());
        File downloaded = apk("demo", "letv.widget.upgraded", 1);
        initAndWait(() -> WidgetManager.init(app, upgrader(downloaded.getPath())));

        assertEquals(Arrays.asList("letv.widget.demo:2", "letv.widget.upgraded:1"), ids(WidgetManager.getInstalledWidgets()));
        assertEquals(2, upgradesCompleted);
    }

    @Test
    public void nativeLibrariesOfTheDeviceAbiAreUnpacked() throws Exception {
        File apk = prebuilt("demo", "letv.widget.demo", 1);
        // One library goes under the device's ABI folder and one under x86_64; only the first
        // should be unpacked.
        String[] libs = {"lib/" + Build.CPU_ABI + "/libdemo.so", "lib/x86_64/libother.so"};
        for (String lib : libs) {
            File file = new File(scratchDir, lib);
            assertTrue(file.getParentFile().mkdirs());
            Files.write(file.toPath(), lib.getBytes());
        }
        List<String> command = new ArrayList<>(Arrays.asList("aapt", "add", apk.getPath()));
        command.addAll(Arrays.asList(libs));
        // aapt runs from scratchDir, so both files are added to the apk under their relative lib/
        // paths. An exit code of 0 is required.
        assertEquals(0, new ProcessBuilder(command).directory(scratchDir).start().waitFor());

        initAndWait(() -> WidgetManager.init(app));

        File libDir = new File(WidgetManager.getWidget("letv.widget.demo").getLibDir());
        assertEquals(Collections.singletonList("libdemo.so"), Arrays.asList(libDir.list()));
        // The unpacked file must hold the bytes written above, which are its own lib/ path string.
        assertEquals(libs[0], new String(Files.readAllBytes(new File(libDir, "libdemo.so").toPath())));
    }

    @Test
    public void newHostVersionReinstallsPrebuiltWidgets() throws Exception {
        File other = prebuilt("demo", "letv.widget.other", 1);
        initAndWait(() -> WidgetManager.init(app));
        WidgetManager.exit();
        assertTrue(new File(installDir(), other.getName()).delete());
        // After the installed copy is deleted, raising the host versionCode to 8 makes the next
        // init redo the prebuilt copy, so the widget comes back.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 8;

        initAndWait(() -> WidgetManager.init(app));

        assertEquals(Collections.singletonList("letv.widget.other:1"), ids(WidgetManager.getInstalledWidgets()));
    }

    @Test
    public void initWithListsInstallsAndLoadsOnlyWhatTheyName() throws Exception {
        // Two apks start out installed, two prebuilt and one downloaded; the lists passed to init
        // decide which survive.
        WidgetApks.build("demo", "letv.widget.old", 1, new File(installDir(), "old.apk"));
        WidgetApks.build("demo", "letv.widget.kept", 1, new File(installDir(), "kept.apk"));
        WidgetApks.build("demo", "letv.widget.a", 1, new File(prebuiltDir, "a.apk"));
        WidgetApks.build("demo", "letv.widget.b", 1, new File(prebuiltDir, "b.apk"));
        File downloaded = WidgetApks.build("demo", "letv.widget.c", 1, new File(scratchDir, "c.apk"));

        // old.apk, named in the first list, is deleted. a.apk, named in the second, is copied from
        // the prebuilt folder, but b.apk is not. The third list names what ends up loaded, so
        // kept.apk stays on disk unloaded, and c.apk comes from the upgrader.
        initAndWait(() -> WidgetManager.init(app, Collections.singletonList("old.apk"),
                Collections.singletonList("a.apk"), Arrays.asList("a.apk", "c.apk"), upgrader(downloaded.getPath())));

        assertEquals(Arrays.asList("letv.widget.a:1", "letv.widget.c:1"), ids(WidgetManager.getInstalledWidgets()));
        assertEquals(Arrays.asList("a.apk", "c.apk", "kept.apk"), sorted(installDir().list()));
        assertEquals(1, upgradesCompleted);
    }

    @Test
    public void nullOffListClearsInstalledWidgetsAndDevModeAddsExternalOnes() throws Exception {
        WidgetApks.build("demo", "letv.widget.old", 1, new File(installDir(), "old.apk"));
        File external = new File(app.getCacheDir(), "sdcard");
        ShadowEnvironment.setExternalStorageDirectory(external.toPath());
        WidgetApks.build("demo", "letv.widget.dev", 1, new File(Environment.getExternalStorageDirectory(), "plugin_dev/dev.apk"));
        // The flag is written to the same preferences file name that SharedPreferencesManager
        // opens.
        app.getSharedPreferences("plugin_framework", Context.MODE_PRIVATE).edit().putBoolean("pf_dev_mode", true).commit();

        // With a null first list, every installed apk is removed, including old.apk even though
        // the third list names it. Dev mode adds the apk found in the external plugin_dev folder.
        initAndWait(() -> WidgetManager.init(app, null, null, Collections.singletonList("old.apk"), null));

        assertEquals(Collections.singletonList("letv.widget.dev:1"), ids(WidgetManager.getInstalledWidgets()));
        assertEquals(Collections.singletonList("dev.apk"), sorted(installDir().list()));
    }

    @Test
    public void reinitForNewProcessLoadsWidgetsOnDisk() throws Exception {
        // reinitForNewProcess loads an apk placed straight in the install folder, with no prebuilt
        // copy involved.
        WidgetApks.build("demo", "letv.widget.demo", 3, new File(installDir(), "demo.apk"));

        initAndWait(() -> WidgetManager.reinitForNewProcess(app));

        assertEquals(Arrays.asList(1, 2), frameworkEvents);
        assertEquals(Collections.singletonList("letv.widget.demo:3"), ids(WidgetManager.getInstalledWidgets()));
    }

    @Test
    public void queriesListenersAndExit() throws Exception {
        Widget widget = initWithDemoWidget();
        assertEquals("Demo", widget.getName());
        assertNull(WidgetManager.getWidget("letv.widget.none"));
        assertNull(WidgetManager.getWidgetContext("letv.widget.demo"));

        // A second init only re-sends event 2; a removed listener hears nothing.
        WidgetManager.init(app);
        assertEquals(Arrays.asList(1, 2, 2), frameworkEvents);
        WidgetManager.removeFrameworkEventListener(frameworkListener);
        WidgetManager.init(app);
        assertEquals(3, frameworkEvents.size());

        WidgetManager.exit();
        assertEquals(WidgetManager.WidgetManagerState.INVALID_STATE, WidgetManager.getCurrentState());
        assertTrue(WidgetManager.getInstalledWidgets().isEmpty());

        // A listener that removes itself when told leaves the later listeners told.
        WidgetManager.addFrameworkEventListener(new FrameworkEventListener() {
            @Override
            public void onFrameworkEvent(FrameworkEvent event) {
                WidgetManager.removeFrameworkEventListener(this);
            }
        });
        initAndWait(() -> WidgetManager.init(app));
        assertEquals(Arrays.asList(1, 2), frameworkEvents);
        // The demo widget installed earlier is found on disk again after exit and re-init.
        assertEquals(Collections.singletonList("letv.widget.demo:1"), ids(WidgetManager.getInstalledWidgets()));
    }

    @Test
    public void widgetNeedsHostVersionAtLeastItsMinimum() throws Exception {
        // The demo widget needs host version 1.0.0.
        String apk = apk("demo", "letv.widget.demo", 1).getPath();
        // The host's versionName is changed in place, and each WidgetParser built afterwards reads
        // the new value.
        PackageInfo host = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        String[] accepted = {"1.0.0", "2.0.0", "1.1.0", "1.0.1"};
        // Besides the lower version, "1.0" is refused even though it could read as equal, and so
        // are "1.0.x" and null.
        String[] refused = {"0.9.9", "1.0", "1.0.x", null};
        for (String version : accepted) {
            host.versionName = version;
            // parseWidget returns null on refusal and a result otherwise.
            assertTrue(version, new WidgetParser(app).parseWidget(apk) != null);
        }
        for (String version : refused) {
            host.versionName = version;
            assertNull(version, new WidgetParser(app).parseWidget(apk));
        }
    }

    private static List<String> sorted(String[] names) {
        // Arrays.asList is backed by the array, so sorting the list sorts names in place. This
        // gives a fixed order to compare against, since File.list promises none.
        List<String> list = Arrays.asList(names);
        Collections.sort(list);
        return list;
    }
}
