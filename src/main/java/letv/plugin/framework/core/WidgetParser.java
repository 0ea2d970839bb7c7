/*
 * Reads a widget archive from disk into a WidgetImpl without installing it. The package name
 * becomes the widget id, and the application meta-data supplies the activator, callback class,
 * name, device-support flags and version requirements. parseWidget then rejects the widget unless
 * the host app's version name meets the declared minimum. On success the widget gets a data
 * directory under the host's files dir and state 5. A rejected widget is recorded in
 * WidgetManager.mIssueWidgets.
 */
package letv.plugin.framework.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.model.IssueType;
import letv.plugin.framework.utils.AppUtil;
import letv.plugin.framework.utils.StringUtils;

final class WidgetParser {

    private Logger mLogger = new Logger("WidgetParser");

    /**
     * Meta-data keys read from the archive's application element; a missing key leaves the
     * matching WidgetImpl field as it was.
     */
    private static final String WIDGET_INFO_KEY_ID = "widgetId";
    private static final String WIDGET_INFO_KEY_NAME = "widgetName";
    /**
     * Names the class that WidgetLauncher instantiates and starts through the widget's class
     * loader.
     */
    private static final String WIDGET_INFO_KEY_ACTIVATOR = "widgetActivator";
    /**
     * support letv or not
     */
    private static final String WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE = "supportLetvDevice";
    /**
     * support other device or not
     */
    private static final String WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE = "supportOtherDevice";

    /**
     * the minimum version name which the widget depend
     */
    private static final String WIDGET_INFO_KEY_MIN_DEPENDENT_VERSION = "minDependentVersion";
    /**
     * the minimum version number which the widget depend(framework version)
     */
    private static final String WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION = "minFrameworkVersion";
    /**
     * the minimum version number of android which the widget  depend
     */
    private static final String WIDGET_INFO_KEY_MIN_ANDROID_VERSION = "minAndroidVersion";
    /**
     * the packages the widget depends on
     */
    private static final String WIDGET_INFO_KEY_DEPENDENT_PACKAGES = "dependentPackages";
    /**
     * Names the LifecycleCallback class that WidgetLoader instantiates after a successful async
     * load.
     */
    private static final String WIDGET_INFO_KEY_LIFECYCLE_CALLBACK = "LifecycleCallbackClass";

    private final Context hostContext;

    public WidgetParser(@NonNull Context context) {
        this.hostContext = context;
    }


    //解析
    @Nullable
    Widget parseWidget(String realZipPath) {
        // Returns null when the archive or its meta-data cannot be read, or when the version check
        // fails. Example: for package com.example.w the data dir is
        // <filesDir>/plugins_data/com.example.w.
        WidgetImpl widget = parsePackageInfo(realZipPath);
        if (widget == null) {
            return null;
        }

        if (!checkDependent(widget)) {
            return null;
        }

        String dataDirPath =
                hostContext.getFilesDir().getAbsolutePath()
                        + File.separator
                        + "plugins_data"
                        + File.separator
                        + widget.getWidgetId();
        widget.setDataDir(dataDirPath);
        // State 5 is also the state loading falls back to on failure and the state unloading
        // returns to.
        widget.setState(5);
        return widget;
    }

    /**
     * Passes on an exact string match. Otherwise it passes when both versions have exactly three
     * dot-separated numeric parts and the host's is not lower, compared part by part. Example:
     * host 2.1.0 against minimum 2.0.5 passes on the second part, while host 1.9.9 against 2.0.0
     * fails on the first. A missing minimum, a missing host version, any other part count or a
     * non-numeric part fails, and the resulting NumberFormatException is only logged.
     */
    private boolean checkDependent(Widget widget) {
        boolean ret = false;

        if (null != widget) {
            String minVer = widget.getMinDependentVersion();
            String curVer = AppUtil.getAppVersionName(hostContext);

            if (null != minVer && null != curVer) {
                if (curVer.equals(minVer)) {
                    //equal mean support
                    ret = true;
                } else {
                    //check interval
                    String nums1[] = curVer.split("\\.");
                    String nums2[] = minVer.split("\\.");
                    if (null != nums1 && nums1.length == 3
                            && null != nums2 && nums2.length == 3) {
                        try {
                            //compare the three version parts one by one
                            boolean bFirstBigger = Integer.valueOf(nums1[0]) > Integer
                                    .valueOf(nums2[0]);
                            boolean bFirstEqual = Integer.valueOf(nums1[0]).equals(
                                    Integer.valueOf(nums2[0]));
                            boolean bSecondBigger = Integer.valueOf(nums1[1]) > Integer
                                    .valueOf(nums2[1]);
                            boolean bSecondEqual = Integer.valueOf(nums1[1]).equals(
                                    Integer.valueOf(nums2[1]));
                            // The third part may be equal, but it only counts once the first two
                            // parts are equal, so 1.2.4 meets 1.2.3 but 1.1.9 does not.
                            boolean bThirdOK = Integer.valueOf(nums1[2]) >= Integer
                                    .valueOf(nums2[2]);
                            if (bFirstBigger) {
                                ret = true;
                            } else if (bFirstEqual) {
                                if (bSecondBigger) {
                                    ret = true;
                                } else if (bSecondEqual && bThirdOK) {
                                    ret = true;
                                }
                            }
                        } catch (Exception e) {
                            mLogger.d("exception = " + e);
                        }
                    }
                }
            }
        }
        // Every failed check adds an IssueType with code 1 for this widget id to the shared
        // WidgetManager collection.
        if (!ret) {
            WidgetManager.mIssueWidgets.add(new IssueType(widget.getWidgetId(), 1));
        }

        mLogger.d("widget check dependant ret = " + ret + " pkg " + widget.getWidgetId());

        return ret;
    }

    /**
     * Returns null when the path is empty-valued per StringUtils, when the archive cannot be
     * parsed, or when it has no application meta-data.
     */
    private WidgetImpl parsePackageInfo(String filePath) {
        mLogger.d("parsePackageInfo path = " + filePath);
        PackageInfo widgetPackageInfo = null;
        if (!StringUtils.equalsNull(filePath)) {
            // GET_META_DATA is what fills applicationInfo.metaData, which every field below
            // depends on. The other flags also pull components, instrumentation, gids and
            // configurations into the stored PackageInfo.
            int packageInfoFlags = (PackageManager.GET_ACTIVITIES | PackageManager.GET_RECEIVERS
                    | PackageManager.GET_SERVICES | PackageManager.GET_PROVIDERS
                    | PackageManager.GET_INSTRUMENTATION | PackageManager.GET_META_DATA
                    | PackageManager.GET_GIDS | PackageManager.GET_CONFIGURATIONS);
            widgetPackageInfo = hostContext.getPackageManager()
                    .getPackageArchiveInfo(filePath, packageInfoFlags);

            if (widgetPackageInfo == null) {
                mLogger.e("parsePackageInfo error!!! widget PackageInfo is null!!!");
                return null;
            }
            Bundle metaBundle = widgetPackageInfo.applicationInfo.metaData;
            if (metaBundle == null) {
                mLogger.e("parsePackageInfo error!!! widget info meta data is null!!!");
                return null;
            }

            WidgetImpl widget = new WidgetImpl();
            widget.setPackageInfo(widgetPackageInfo);
            widget.setLocation(filePath);
            widget.setVersionName(widgetPackageInfo.versionName);
            widget.setVersionCode(widgetPackageInfo.versionCode);
            // The package name serves as the widget id, which names the data directory and keys
            // preloaded class loaders.
            widget.setWidgetId(widgetPackageInfo.packageName);
            widget.setFileName(new File(filePath).getName());

            if (metaBundle.containsKey(WIDGET_INFO_KEY_ACTIVATOR)) {
                widget.setWidgetActivitor(metaBundle.getString(WIDGET_INFO_KEY_ACTIVATOR));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_LIFECYCLE_CALLBACK)) {
                widget.setCallbackClassName(metaBundle.getString(WIDGET_INFO_KEY_LIFECYCLE_CALLBACK));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_NAME)) {
                widget.setName(metaBundle.getString(WIDGET_INFO_KEY_NAME));
            }

            // Bundle.getBoolean and getInt return false or 0 when a value is stored with another
            // type, so a mistyped entry reads as false or 0.
            if (metaBundle.containsKey(WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE)) {
                widget.setLetvDevicesSupported(metaBundle.getBoolean(WIDGET_INFO_KEY_SUPPROT_LETV_DEVICE));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE)) {
                widget.setOtherDevicesSupported(metaBundle.getBoolean(WIDGET_INFO_KEY_SUPPROT_OTHER_DEVICE));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_MIN_DEPENDENT_VERSION)) {
                widget.setMinDependentVersion(metaBundle.getString(WIDGET_INFO_KEY_MIN_DEPENDENT_VERSION));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION)) {
                widget.setMinFramworkVersion(metaBundle.getInt(WIDGET_INFO_KEY_MIN_FRAMEWORK_VERSION));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_MIN_ANDROID_VERSION)) {
                widget.setMinAndroidVersion(metaBundle.getInt(WIDGET_INFO_KEY_MIN_ANDROID_VERSION));
            }

            if (metaBundle.containsKey(WIDGET_INFO_KEY_DEPENDENT_PACKAGES)) {
                widget.setDependentPackages(metaBundle.getString(WIDGET_INFO_KEY_DEPENDENT_PACKAGES));
            }

            return widget;
        }

        return null;
    }

}
