/*
 * Plain holder of the three component arrays, set once by ManifestParser through the
 * package-private constructor; the arrays are stored as given, not copied.
 */
package letv.plugin.framework.core.manifest;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;

/**
 * The components a widget's apk declares.
 */
public final class WidgetLightManifest {

    public final ActivityInfo[] activities;
    public final ServiceInfo[] services;
    public final ActivityInfo[] receivers;

    WidgetLightManifest(ActivityInfo[] activities, ServiceInfo[] services, ActivityInfo[] receivers) {
        this.activities = activities;
        this.services = services;
        this.receivers = receivers;
    }
}
