/*
 * Reads the activities, services and receivers declared in a widget's apk by having the package
 * manager parse the archive at the context's package code path, returning null when that parse
 * gives nothing.
 */
package letv.plugin.framework.core.manifest;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import letv.plugin.framework.base.WidgetContext;

/**
 * Reads the components a widget declares from its apk.
 */
public final class ManifestParser {

    private ManifestParser() {
    }

    public static WidgetLightManifest parse(WidgetContext widgetContext) {
        PackageInfo packageInfo = widgetContext.getPackageManager().getPackageArchiveInfo(
                widgetContext.getPackageCodePath(),
                PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS);
        if (packageInfo == null) {
            return null;
        }
        return new WidgetLightManifest(packageInfo.activities, packageInfo.services, packageInfo.receivers);
    }
}
