/*
 * Robolectric tests that install and uninstall widget apks through WidgetManager after a fresh
 * init. The install and uninstall helpers wait for the listener's first result and turn it into a
 * "code id" string, so each test can check outcomes in sequence. The tests cover where and under
 * what name the apk is installed, how an older version and its stale dex files are replaced, the
 * refusal cases and argument checks, and uninstall from stopped, started and off-UI-thread states.
 */
package letv.plugin.framework.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.testing.FrameworkTestCase;

public class WidgetInstallTest extends FrameworkTestCase {

    private static final String ID = "letv.widget.demo";

    @Before
    public void initFramework() {
        initAndWait(() -> WidgetManager.init(app));
    }

    private static String install(File apk, int flags) {
        List<String> results = new ArrayList<>();
        // Only code and id are kept; the path argument of the callback is dropped.
        WidgetManager.widgetInstall(apk.getPath(), (code, id, path) -> results.add(code + " " + id), flags);
        // The listener is called later, so the helper waits through idleUntil until it has added a
        // result. results.get(0) then holds that first call.
        idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    private static String uninstall(Widget widget) {
        List<String> results = new ArrayList<>();
        WidgetManager.widgetUninstall(widget, (code, id) -> results.add(code + " " + id));
        idleUntil(() -> !results.isEmpty());
        return results.get(0);
    }

    @Test
    public void installAddsWidgetAtRunTime() throws Exception {
        // A success result reads as 0, a space, then ID.
        assertEquals("0 " + ID, install(apk("demo", ID, 1), WidgetManager.INSTALL_PRE_OPTIMIZE));

        Widget widget = WidgetManager.getWidget(ID);
        assertEquals(5, widget.getState());
        // The apk is copied into installDir under ID + "Demo1.apk" rather than staying at its
        // build path.
        assertEquals(new File(installDir(), ID + "Demo1.apk").getAbsolutePath(), widget.getLocation());
        assertTrue(new File(widget.getLocation()).isFile());
        // The class loader built at install leaves no odex on this host, which the installer logs.
        assertTrue(ShadowLog.getLogsForTag("WidgetInstaller").stream().anyMatch(log -> log.msg.startsWith("Optimize failure")));
    }

    @Test
    public void newerVersionReplacesOldApkAndItsOdexFiles() throws Exception {
        install(apk("demo", ID, 1), 0);
        // A dex file is planted in the widget's dex folder so the test can check that installing
        // version 2 removes it.
        File staleOdex = new File(WidgetManager.getWidget(ID).getDexDir(), ID + "Demo0.dex");
        assertTrue(staleOdex.createNewFile());

        assertEquals("0 " + ID, install(apk("demo", ID, 2), 0));

        assertEquals(Collections.singletonList(ID + ":2"), ids(WidgetManager.getInstalledWidgets()));
        // Only the version 2 apk remains in the install folder.
        assertEquals(Collections.singletonList(ID + "Demo2.apk"), Arrays.asList(installDir().list()));
        assertFalse(staleOdex.exists());
    }

    @Test
    public void installRefusals() throws Exception {
        File first = apk("demo", ID, 1);
        install(first, 0);

        // Reinstalling the same version is refused. Passing INSTALL_FORCE_LOW_VERSION with the
        // same apk makes it succeed.
        assertEquals(WidgetManager.INSTALL_ERROR_FOR_VERSION + " " + ID, install(first, 0));
        assertEquals("0 " + ID, install(first, WidgetManager.INSTALL_FORCE_LOW_VERSION));

        Widget widget = WidgetManager.getWidget(ID);
        load(widget, listen(widget));
        // Once the widget is loaded, a newer version is refused and the installed version code
        // stays 1.
        assertEquals(WidgetManager.INSTALL_ERROR_FOR_ALREADY_RUNNING + " " + ID, install(apk("demo", ID, 2), 0));
        assertEquals(1, WidgetManager.getWidget(ID).getVersionCode());

        File notWidget = new File(scratchDir, "broken.apk");
        assertTrue(notWidget.createNewFile());
        // An empty file fails parsing, and the result's id is null because none could be read.
        assertEquals(WidgetManager.INSTALL_ERROR_PARSE_FAILURE + " null", install(notWidget, 0));

        // An empty or null path, like the null listener below, throws IllegalArgumentException
        // from the call itself instead of reporting through a listener.
        for (String path : new String[]{"", null}) {
            try {
                WidgetManager.widgetInstall(path, (code, id, apkPath) -> { }, 0);
                fail("path " + path);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            WidgetManager.widgetInstall(first.getPath(), null, 0);
            fail("null listener");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void uninstallDeletesInstalledWidget() throws Exception {
        install(apk("demo", ID, 1), 0);
        Widget widget = WidgetManager.getWidget(ID);

        assertEquals(WidgetManager.UNINSTALL_SUCCESS + " " + ID, uninstall(widget));

        assertNull(WidgetManager.getWidget(ID));
        // The location was captured before uninstalling, so this confirms the apk itself was
        // removed from disk.
        assertFalse(new File(widget.getLocation()).exists());
    }

    @Test
    public void uninstallStopsAndUnloadsStartedWidget() throws Exception {
        install(apk("demo", ID, 1), 0);
        Widget widget = WidgetManager.getWidget(ID);
        List<String> events = listen(widget);
        load(widget, events);
        WidgetManager.widgetStart(widget, null);

        assertEquals(WidgetManager.UNINSTALL_SUCCESS + " " + ID, uninstall(widget));

        // These are the same event strings that load, start, stop and unload give in the lifecycle
        // tests, so uninstalling a started widget stops it and unloads it before removing it.
        assertEquals(Arrays.asList("22/0", "12/0", "32/0", "42/0"), events);
        assertTrue(WidgetManager.getInstalledWidgets().isEmpty());
    }

    @Test
    public void uninstallOffUiThreadChangesNothing() throws Exception {
        install(apk("demo", ID, 1), 0);
        Widget widget = WidgetManager.getWidget(ID);
        List<String> results = new ArrayList<>();

        // The result is already present when offUiThread returns, with no idling. The apk and the
        // registered widget are left as they were.
        offUiThread(() -> WidgetManager.widgetUninstall(widget, (code, id) -> results.add(code + " " + id)));

        assertEquals(Collections.singletonList(WidgetManager.UNINSTALL_ERROR_NOT_UI_THREAD + " " + ID), results);
        assertTrue(new File(widget.getLocation()).exists());
        assertEquals(widget, WidgetManager.getWidget(ID));
    }

    @Test
    public void uninstallWidgetByIdRemovesWidgetAndApk() throws Exception {
        install(apk("demo", ID, 1), 0);
        String location = WidgetManager.getWidget(ID).getLocation();

        // uninstallWidget takes only an id and no listener, so its effect is checked right after
        // the call returns.
        WidgetManager.uninstallWidget(ID);

        assertNull(WidgetManager.getWidget(ID));
        assertFalse(new File(location).exists());
    }
}
