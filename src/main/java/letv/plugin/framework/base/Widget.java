package letv.plugin.framework.base;

import android.content.pm.PackageInfo;

import letv.plugin.framework.listener.WidgetEventListener;

/**
 * An installed widget. States: 5 installed, 10 loading, 15 loaded, 20 starting, 25 started.
 */
public interface Widget {

    /** The widget's package name. */
    String getWidgetId();

    String getName();

    String getVersionName();

    int getVersionCode();

    /**
     * One of the state numbers above; they rise as the widget moves towards started.
     */
    int getState();

    /** Path of the widget's apk. */
    String getLocation();

    /** Folder for the widget's optimized dex files, ending with a separator. */
    String getDexDir();

    /** Folder for the widget's native libraries, ending with a separator. */
    String getLibDir();

    /**
     * getDexDir and getLibDir in WidgetImpl are built under this folder.
     */
    String getDataDir();

    /** The widget's context while it is loaded, else null. */
    WidgetContext getWidgetContext();

    String getWidgetActivator();

    PackageInfo getPackageInfo();

    String getMinDependentVersion();

    /**
     * Widget ids separated by commas; WidgetClassLoader asks these for classes it can't find. Null
     * or empty means none.
     */
    String getDependentPackages();

    /** The listener hears the widget's load, start, stop and unload results. */
    void addWidgetEventListener(WidgetEventListener listener);

    void removeWidgetEventListener(WidgetEventListener listener);
}
