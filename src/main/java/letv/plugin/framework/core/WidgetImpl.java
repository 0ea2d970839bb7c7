/*
 * Holds one widget's description, filled in through package-private setters and read through the
 * public Widget getters. Beside it sits runtime state: the WidgetContext, whose presence alone
 * marks the widget loaded, an optional light manifest and lifecycle callback, the first-start
 * flag, and the event listeners. The widgetOn methods forward lifecycle steps to the callback when
 * one is set, and notifyListenersOnError delivers one WidgetEvent to a snapshot of the listeners.
 */
package letv.plugin.framework.core;

import android.content.pm.PackageInfo;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import letv.plugin.framework.base.LifecycleCallback;
import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.manifest.WidgetLightManifest;
import letv.plugin.framework.event.WidgetEvent;
import letv.plugin.framework.listener.WidgetEventListener;

/**
 * The framework's widget: what WidgetParser read from the apk, and its state while it runs.
 */
final class WidgetImpl implements Widget {

    private String mWidgetId;
    private String mName;
    private String mVersionName;
    private int mVersionCode;
    /**
     * Meant to hold one of the Widget state values, but setState stores any int without checking
     * it.
     */
    private int mState;
    private String mLocation;
    private String mFileName;
    /**
     * Base folder from which getDexDir and getLibDir are derived.
     */
    private String mDataDir;
    private String mWidgetActivator;
    private String mCallbackClassName;
    private boolean mLetvDevicesSupported;
    private boolean mOtherDevicesSupported;
    private String mMinDependentVersion;
    private int mMinFrameworkVersion;
    private int mMinAndroidVersion;
    private String mDependentPackages;
    /**
     * getPackageInfo returns this very object, so WidgetContextMaker's writes into its
     * applicationInfo are seen by every other holder.
     */
    private PackageInfo mPackageInfo;

    /**
     * Non-null exactly while loaded, since isLoaded tests only this field.
     */
    private WidgetContext mWidgetContext;
    private WidgetLightManifest mLightManifest;
    private LifecycleCallback mLifecycleCallback;
    private boolean mFirstStart = true;
    /**
     * Guarded by synchronizing on the list itself; notifyListenersOnError copies it under that
     * lock.
     */
    private final List<WidgetEventListener> mListeners = new ArrayList<WidgetEventListener>();

    @Override
    public String getWidgetId() {
        return mWidgetId;
    }

    void setWidgetId(String widgetId) {
        mWidgetId = widgetId;
    }

    @Override
    public String getName() {
        return mName;
    }

    void setName(String name) {
        mName = name;
    }

    @Override
    public String getVersionName() {
        return mVersionName;
    }

    void setVersionName(String versionName) {
        mVersionName = versionName;
    }

    @Override
    public int getVersionCode() {
        return mVersionCode;
    }

    void setVersionCode(int versionCode) {
        mVersionCode = versionCode;
    }

    @Override
    public int getState() {
        return mState;
    }

    void setState(int state) {
        mState = state;
    }

    @Override
    public String getLocation() {
        return mLocation;
    }

    void setLocation(String location) {
        mLocation = location;
    }

    void setFileName(String fileName) {
        mFileName = fileName;
    }

    @Override
    public String getDataDir() {
        return mDataDir;
    }

    void setDataDir(String dataDir) {
        mDataDir = dataDir;
    }

    @Override
    public String getDexDir() {
        // With "/" as separator, a data dir of "w" gives "w/dex/"; callers rely on the trailing
        // separator.
        return mDataDir + File.separator + "dex" + File.separator;
    }

    @Override
    public String getLibDir() {
        // Built the same way as getDexDir, with lib in place of dex.
        return mDataDir + File.separator + "lib" + File.separator;
    }

    @Override
    public String getWidgetActivator() {
        return mWidgetActivator;
    }

    void setWidgetActivitor(String widgetActivator) {
        mWidgetActivator = widgetActivator;
    }

    String getCallbackClassName() {
        return mCallbackClassName;
    }

    void setCallbackClassName(String callbackClassName) {
        mCallbackClassName = callbackClassName;
    }

    void setLetvDevicesSupported(boolean supported) {
        mLetvDevicesSupported = supported;
    }

    void setOtherDevicesSupported(boolean supported) {
        mOtherDevicesSupported = supported;
    }

    @Override
    public String getMinDependentVersion() {
        return mMinDependentVersion;
    }

    void setMinDependentVersion(String minDependentVersion) {
        mMinDependentVersion = minDependentVersion;
    }

    void setMinFramworkVersion(int minFrameworkVersion) {
        mMinFrameworkVersion = minFrameworkVersion;
    }

    void setMinAndroidVersion(int minAndroidVersion) {
        mMinAndroidVersion = minAndroidVersion;
    }

    @Override
    public String getDependentPackages() {
        return mDependentPackages;
    }

    void setDependentPackages(String dependentPackages) {
        mDependentPackages = dependentPackages;
    }

    @Override
    public PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    void setPackageInfo(PackageInfo packageInfo) {
        mPackageInfo = packageInfo;
    }

    @Override
    public WidgetContext getWidgetContext() {
        return mWidgetContext;
    }

    void setWidgetContext(WidgetContext widgetContext) {
        mWidgetContext = widgetContext;
    }

    boolean isLoaded() {
        return mWidgetContext != null;
    }

    boolean hasLightManifest() {
        return mLightManifest != null;
    }

    void setLightManifest(WidgetLightManifest lightManifest) {
        mLightManifest = lightManifest;
    }

    boolean hasLifecycleCallback() {
        return mLifecycleCallback != null;
    }

    void setLifecycleCallback(LifecycleCallback lifecycleCallback) {
        mLifecycleCallback = lifecycleCallback;
    }

    /**
     * True until the first successful start, and again after an unload.
     */
    boolean isFirstStart() {
        return mFirstStart;
    }

    /**
     * Sets the flag back so isFirstStart reports true until the next widgetOnStart clears it.
     */
    void setToFirstStart() {
        mFirstStart = true;
    }

    /**
     * Each widgetOn method does nothing without a callback, and lets any exception from the
     * callback reach the caller.
     */
    void widgetOnLoad() {
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onLoad();
        }
    }

    void widgetOnStart(Bundle extras) {
        // Cleared before the callback runs, so the flag is false even if onStart throws.
        mFirstStart = false;
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onStart(extras);
        }
    }

    void widgetOnStop() {
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onStop();
        }
    }

    void widgetOnUnload() {
        if (mLifecycleCallback != null) {
            mLifecycleCallback.onUnload();
        }
    }

    @Override
    public void addWidgetEventListener(WidgetEventListener listener) {
        synchronized (mListeners) {
            // Duplicates, by equals, are skipped, so a listener added twice is notified once.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    @Override
    public void removeWidgetEventListener(WidgetEventListener listener) {
        synchronized (mListeners) {
            // Removing a listener that was never added does nothing.
            mListeners.remove(listener);
        }
    }

    void notifyListeners(int event) {
        // Error code 0 marks an event that carries no failure.
        notifyListenersOnError(event, 0);
    }

    void notifyListenersOnError(int event, int error) {
        List<WidgetEventListener> listeners;
        synchronized (mListeners) {
            // Snapshot under the lock, notify outside it: a listener may add or remove listeners
            // during its callback without a ConcurrentModificationException, such changes affect
            // only later events, and an exception from one listener stops delivery to those after
            // it.
            listeners = new ArrayList<WidgetEventListener>(mListeners);
        }
        WidgetEvent widgetEvent = new WidgetEvent(event, error);
        for (WidgetEventListener listener : listeners) {
            listener.onWidgetEvent(widgetEvent);
        }
    }

    @Override
    public String toString() {
        // Example: id "a.b", version name "1.0", code 3 and state 25 print Widget{a.b 1.0(3)
        // state=25}.
        return "Widget{" + mWidgetId + " " + mVersionName + "(" + mVersionCode + ") state=" + mState + "}";
    }
}
