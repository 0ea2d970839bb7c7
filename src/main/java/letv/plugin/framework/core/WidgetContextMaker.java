package letv.plugin.framework.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.support.annotation.Nullable;

import java.io.File;

import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.log.Logger;

/**
 * Makes a widget's context: its apk's code through a WidgetClassLoader, and its resources and
 * LoadedApk through an app context the host creates for the apk.
 */
final class WidgetContextMaker {

    private static final Logger mLogger = new Logger("WidgetContextMaker");

    private WidgetContextMaker() {
    }

    /**
     * @return the widget's context, or null when it can't be made
     */
    @Nullable
    static WidgetContext makeWidgetContext(WidgetImpl widget, Context hostContext) {
        String apkPath = widget.getLocation();
        // Checked first, so a missing apk logs its path and returns null.
        if (!new File(apkPath).isFile()) {
            mLogger.e("widget apk is missing: " + apkPath);
            return null;
        }
        try {
            // The widget's own ApplicationInfo is changed in place, so these paths hold for every
            // later reader of its PackageInfo.
            ApplicationInfo applicationInfo = widget.getPackageInfo().applicationInfo;
            applicationInfo.sourceDir = apkPath;
            applicationInfo.publicSourceDir = apkPath;
            applicationInfo.dataDir = widget.getDataDir();
            applicationInfo.nativeLibraryDir = widget.getLibDir();
            // CONTEXT_IGNORE_SECURITY lets code from the apk be included even though the system
            // did not install it.
            Context nestedAppContext = hostContext.createApplicationContext(applicationInfo,
                    Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            // With the host's loader as parent, host and framework classes win over same-named
            // classes in the apk.
            WidgetClassLoader classLoader = new WidgetClassLoader(apkPath, widget.getDexDir(),
                    widget.getLibDir(), hostContext.getClassLoader(), widget.getDependentPackages());
            return new WidgetContext(nestedAppContext, classLoader, widget);
        } catch (Exception e) {
            mLogger.e("make widget context failed, id:" + widget.getWidgetId() + " " + e);
            return null;
        }
    }
}
