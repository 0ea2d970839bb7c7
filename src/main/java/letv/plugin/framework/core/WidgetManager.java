/*
 * Runs a plugin framework for a host app entirely through static state. An init call passes a
 * duplicate check and a support check, sets the shared fields, then installs and loads widgets on
 * a single background thread. Once that is done, hooks are installed and listeners get the
 * prepared event. Whether prebuilt asset widgets or upgraded widgets are installed depends on
 * whether the host version code matches the one saved in shared preferences. Install, uninstall,
 * load, launch, stop and unload act on Widget objects cast to WidgetImpl and report through caller
 * listeners or the widget's own listeners. exit resets the state to INVALID_STATE, so init can run
 * again.
 */
package letv.plugin.framework.core;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.stv.upgrade.UpgradeInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.event.FrameworkEvent;
import letv.plugin.framework.listener.FrameworkEventListener;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.model.IssueType;
import letv.plugin.framework.proxy.HookInstaller;
import letv.plugin.framework.service.host.ServiceController;
import letv.plugin.framework.upgrade.UpgradeDisableObject;
import letv.plugin.framework.upgrade.UpgradeProvider;
import letv.plugin.framework.utils.IOUtils;
import letv.plugin.framework.utils.SharedPreferencesManager;
import letv.plugin.framework.utils.ThreadUtils;

/**
 * Description: 管理类。对主工程提供统一的接口。
 */
public final class WidgetManager {

    private static final Logger mLogger = new Logger(WidgetManager.class.getSimpleName());

    /**
     * Preference key for the host version code, written only after an asset install and compared
     * against the current version code on the next init.
     */
    private static final String KEY_CURRENT_HOSTAPP_VERSION_CODE = "KEY_CURRENT_HOSTAPP_VERSION_CODE";

    /**
     * Assigned in initFramework and set back to null by recycle; install tasks, loads and launches
     * all pass this context, so they depend on init having run.
     */
    private static Context mHostAppContext = null;
    /**
     * Registry of known widgets. Background install runnables replace it wholesale, install and
     * uninstall callbacks edit it, and getWidget reads it under the read lock of readyLock.
     */
    private static List<Widget> mInstalledWidgets = new ArrayList<Widget>();
    /**
     * Searched by getIssueType; no code in this class adds entries to it, and recycle does not
     * clear it.
     */
    public static List<IssueType> mIssueWidgets = new ArrayList<IssueType>();
    /**
     * Created in initFramework and nulled by recycle, so every path that calls into it needs a
     * completed init and no exit in between.
     */
    private static WidgetInstaller mWidgetInstaller;
    /**
     * A copy-on-write list, so notifyFrameworkListeners can iterate while listeners add or remove
     * themselves during a callback.
     */
    private static List<FrameworkEventListener> mFrameworkListeners = new CopyOnWriteArrayList<FrameworkEventListener>();
    /**
     * Maps a widget id to the listener registered by startWidgetAsync. A later start for the same
     * id replaces the earlier entry, and entries are cleared only in recycle.
     */
    private static Map<String, WidgetInnerStartListener> mWidgetStartListenerMap = new HashMap<String, WidgetInnerStartListener>();
    /**
     * Captured from the calling thread in initFramework and returned by currentActivityThread.
     */
    private static ActivityThread sActivityThread;

    /** 插件预优化安装*/
    public static final int INSTALL_PRE_OPTIMIZE = 0x01;

    /** 插件版本降低时也强制安装*/
    public static final int INSTALL_FORCE_LOW_VERSION = 0x02;

    /**
     * Lifecycle moves from INVALID_STATE to INITIALIZING, then to INITIALIZED or UNSPPORTED. Only
     * INVALID_STATE lets a new init proceed, so an unsupported result also blocks later init calls
     * until exit.
     */
    public enum WidgetManagerState {
        INVALID_STATE, UNSPPORTED, INITIALIZING, INITIALIZED
    }

    /**
     * Preference flag read after prebuilt installs in the list-driven init; when true, dev widgets
     * are installed and appended to the registry.
     */
    private static final String VALUE_DEV_MODE = "pf_dev_mode";

    /**
     * Launch callback used by startWidgetAsync. It forwards the result to the listener stored for
     * the widget id; success is reported as (true, 12), and failure passes the launcher's error
     * reason.
     */
    private static final WidgetLauncher.WidgetLaunchListener sLaunchListener = new WidgetLauncher.WidgetLaunchListener() {
        @Override
        public void onLaunchSuccess(WidgetImpl widget) {
            WidgetInnerStartListener startListener = mWidgetStartListenerMap.get(widget.getWidgetId());
            if (startListener != null) {
                startListener.onStartFinished(true, 12);
            }
        }

        @Override
        public void onLaunchFailure(WidgetImpl widget, int errorReason) {
            mLogger.e("WidgesManager startWidget error! widget id = " + widget.getWidgetId() + ", widgetName = "
                    + widget.getName() + ", widget version = " + widget.getVersionName());
            WidgetInnerStartListener startListener = mWidgetStartListenerMap.get(widget.getWidgetId());
            if (startListener != null) {
                startListener.onStartFinished(false, errorReason);
            }
        }
    };

    /**
     * Launch callback used by widgetAsyncLaunch. It reports through the widget's own listeners
     * instead of the id-keyed map.
     */
    private static final WidgetLauncher.WidgetLaunchListener newLaunchListener = new WidgetLauncher.WidgetLaunchListener() {
        @Override
        public void onLaunchSuccess(WidgetImpl widget) {
            mLogger.i("Widget start success!! id:" + widget.getWidgetId());
            widget.notifyListeners(12);
        }

        @Override
        public void onLaunchFailure(WidgetImpl widget, int errorReason) {
            mLogger.e("Widget start error!! error code:" + errorReason);
            widget.notifyListenersOnError(11, errorReason);
        }
    };

    /**
     * Only initFramework, initFrameworkLastStep, isSupportFramework and recycle change this value.
     */
    private static WidgetManagerState mState = WidgetManagerState.INVALID_STATE;

    /**
     * Set only on the asset-install branch, before the background runnable starts, so the runnable
     * can persist it once the install is done.
     */
    private static int mCurrentHostAppVersionCode;

    /**
     * No instance is ever created; all state and entry points are static.
     */
    private WidgetManager(Context hostAppContext) {

    }

    /**
     * 插件升级接口，当前未实现，始终返回false
     */
    public static boolean upgradeWidget() {
        return false;
    }

    /**
     * 在新进程中重新初始化框架，并加载已安装的插件。
     */
    public static void reinitForNewProcess(Context hostContext) {
        // Reinit for a new process skips the support check and the host version comparison. It
        // only reloads widgets that are already installed and then finishes setup.
        if (!shouldInitFramework()) {
            return;
        }
        initFramework(hostContext);
        reinstallPrivateWidgets();
    }

    /**
     * 初始化插件，并安装各个插件。
     */
    private static void initAndInstallAllPlugins(@NonNull Context hostAppContext) {
        mLogger.i("Init plugins, plugin framework's version is: 1.0.3");
        // Returns early when init already ran or is running; if it already finished,
        // shouldInitFramework re-sends the prepared event.
        if (!shouldInitFramework()) {
            return;
        }
        if (!isSupportFramework(hostAppContext)) {
            return;
        }
        // 初始化
        initFramework(hostAppContext);

        // -1 means nothing has been stored yet. getHostAppVersionCode also yields -1 when the
        // package lookup fails.
        int lastHostVersion = SharedPreferencesManager.getInt(KEY_CURRENT_HOSTAPP_VERSION_CODE, -1);
        int currentHostVersion = getHostAppVersionCode(hostAppContext);
        // Example: stored 120 and current 120 installs upgraded widgets. Stored 120 and current
        // 121, or nothing stored, installs the asset widgets, and 121 is saved afterwards.
        if (lastHostVersion != -1 && currentHostVersion == lastHostVersion) {
            installUpgradedWidgets();
        } else {
            // Must be set before installAssetsWidgets, because its runnable reads this field to
            // persist the version.
            mCurrentHostAppVersionCode = currentHostVersion;
            installAssetsWidgets();
        }
    }

    /**
     * List-driven init: offList names widgets to take offline, updateList names prebuilt widgets
     * to install, and loadList limits which installed widgets are loaded; the meaning of each list
     * inside the installer is taken from how it is passed.
     */
    private static void initAndInstallAllPlugins(@NonNull final Context hostAppContext, final List<String> offList, final List<String> updateList,
                                                 final List<String> loadList) {
        mLogger.i("Init plugins, plugin framework's version is: 1.0.3");
        if (!shouldInitFramework()) {
            return;
        }
        if (!isSupportFramework(hostAppContext)) {
            return;
        }
        // 初始化
        initFramework(hostAppContext);
        mLogger.i("Init plugins, plugin framework's version is: 1.0.3");
        ThreadUtils.startRunInSingleThread(new Runnable() {
            @Override
            public void run() {
                // A null offList, rather than an empty one, makes installPrebuiltWidgets clear the
                // previous installs first.
                boolean clearInstalled = (offList == null);
                mLogger.d("clearInstalled = " + clearInstalled);
                // The order matters: offline first, then prebuilt widgets, then upgrades, and
                // loading only last, so the loaded set reflects all three steps.
                mWidgetInstaller.offlineWidgets(offList);
                mWidgetInstaller.installPrebuiltWidgets(updateList, clearInstalled);
                mWidgetInstaller.installUpgradeWidgetsNew();
                // Replaces the registry object itself, so code holding the old list does not see
                // the new widgets.
                mInstalledWidgets = mWidgetInstaller.loadInstalledWidgets(loadList);

                // 是否处于开发模式
                SharedPreferencesManager.createInstance(hostAppContext);
                boolean devMode = SharedPreferencesManager.getBoolean(VALUE_DEV_MODE, false);
                mLogger.d("pf dev mode = " + devMode);
                if (devMode) {
                    mWidgetInstaller.instatllDevWidgets();
                    List<Widget> devWidgets = mWidgetInstaller.loadDevWidgets();
                    // Dev widgets are appended after loading, so afterWidgetInstalled deduplicates
                    // them together with the normal widgets.
                    mInstalledWidgets.addAll(devWidgets);
                }

                afterWidgetInstalled();
            }
        });
    }

    /**
     * 初始化整个插件框架(不升级插件)
     * 可用于代码中集成插件框架
     *
     * @param hostAppContext 主工程的Application
     */
    public static void init(Context hostAppContext) {
        // Passing null makes the next overload install an upgrade object that is effectively
        // disabled.
        init(hostAppContext, null);
    }

    /**
     * 初始化整个插件框架
     *
     * @param hostAppContext 主工程的Application
     */
    public static void init(@NonNull Context hostAppContext, UpgradeInterface upgradeImpl) {
        // Falls back to UpgradeDisableObject so UpgradeProvider.getUpgrader() always has an
        // implementation when afterWidgetInstalled calls onUpgradeCompleted.
        if (upgradeImpl == null) {
            upgradeImpl = new UpgradeDisableObject();
        }
        // The upgrader must be registered before the install thread starts, since that thread
        // calls it at the end.
        UpgradeProvider.init(upgradeImpl);
        initAndInstallAllPlugins(hostAppContext);
    }

    /**
     * 初始化整个插件框架
     *
     * @param hostAppContext 主工程的Application
     */

    public static void init(@NonNull Context hostAppContext, List<String> offList, List<String> updateList,
                            List<String> loadList, UpgradeInterface upgradeImpl) {

        // Same fallback as the two-argument init, so the upgrade completion call after installs
        // has a target.
        if (upgradeImpl == null) {
            upgradeImpl = new UpgradeDisableObject();
        }

        UpgradeProvider.init(upgradeImpl);
        initAndInstallAllPlugins(hostAppContext, offList, updateList, loadList);
    }

    public static void widgetInstall(String filePath, WidgetInstallListener listener,
                                     int flag) {
        mLogger.i("On widgetUninstall for path:" + filePath);
        // Rejects an empty path or a missing listener by throwing before any task is created.
        if (TextUtils.isEmpty(filePath) || listener == null) {
            throw new IllegalArgumentException("\u53c2\u6570\u9519\u8bef\uff0cfilePath\u6216\u8005callback\u4e0d\u80fd\u4e3a\u7a7a\uff01");
        }
        InstallTask installTask = new InstallTask(mHostAppContext, filePath, listener, flag);
        // Uses the shared thread pool, so installs of different files can run in parallel. Two
        // installs of the same id are kept apart by WidgetInstallMonitor inside the task.
        installTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * 卸载插件
     */
    public static void widgetUninstall(@NonNull Widget widget, final WidgetUninstallListener listener) {
        mLogger.i("On widgetUninstall for id:" + widget.getWidgetId());
        // Stays UNINSTALL_SUCCESS unless the thread check or the state check below overwrites it.
        int resultCode = UNINSTALL_SUCCESS;
        final String widgetId = widget.getWidgetId();
        // Off the UI thread nothing is stopped or unloaded; the error is reported through the
        // listener below.
        if (ThreadUtils.isNotUIThread()) {
            // 只能在UI线程卸载
            resultCode = UNINSTALL_ERROR_NOT_UI_THREAD;
            mLogger.e("\u5728\u975eUI\u7ebf\u7a0b\u5378\u8f7d\uff0c\u63d2\u4ef6id:" + widgetId);
        } else {
            // 25: 已启动，15: 已加载，5: 已安装
            if (widget.getState() == 25) {
                // A started widget must be stopped before it is unloaded, and unloaded before the
                // files are removed.
                widgetStop(widget);
                widgetUnload(widget);
            } else if (widget.getState() == 15) {
                widgetUnload(widget);
            } else if (widget.getState() != 5) {
                // Any state other than started, loaded or installed, such as loading or starting,
                // is refused.
                resultCode = UNINSTALL_ERROR_ILLEGAL_STATE;
            }
        }

        if (resultCode == UNINSTALL_SUCCESS) {
            // Only an accepted widget reaches the asynchronous installer uninstall; rejected calls
            // report back synchronously below.
            mWidgetInstaller.doAsyncUninstall(widget, new WidgetUninstallListener() {
                @Override
                public void onUninstallFinished(int resultCode, String widgetId) {
                    // The registry entry is dropped only when the installer reports success, so a
                    // failed uninstall keeps the widget listed.
                    if (resultCode == UNINSTALL_SUCCESS) {
                        removeWidgetFromList(widgetId);
                    }
                    if (listener != null) {
                        listener.onUninstallFinished(resultCode, widgetId);
                    }
                }
            });
        } else if (listener != null) {
            // A rejection is reported with the original id, and no installer work is done.
            listener.onUninstallFinished(resultCode, widgetId);
        }
    }

    /**
     * 动态安装widget的任务。
     */
    private static class InstallTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Path given to the parser and echoed back unchanged to the listener in every callback.
         */
        private final String filePath;
        private final WidgetParser widgetParser;
        private final WidgetInstallListener listener;
        private final int flag;

        private static final ReentrantReadWriteLock installLock = new ReentrantReadWriteLock();

        /**
         * Set in doInBackground and read in onPostExecute on the UI thread; it stays null when
         * parsing fails.
         */
        private String installingId;
        /**
         * Non-null only when a pre-install was accepted as the real install; it stays null for
         * every error path, including the pre-install of a higher version while the old one is
         * running.
         */
        private Widget newWidget;

        public InstallTask(Context hostContext, String filePath, WidgetInstallListener listener,
                           int flag) {
            this.filePath = filePath;
            this.listener = listener;
            this.flag = flag;
            this.widgetParser = new WidgetParser(hostContext);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            Widget widget = widgetParser.parseWidget(filePath);

            // Parse failure returns before the lock is taken, so there is nothing to unlock on
            // this path.
            if (widget == null) {
                mLogger.e("\u5b89\u88c5\u63d2\u4ef6\u65f6\u51fa\u9519\uff1awidget\u89e3\u6790\u5931\u8d25\uff0cfilePath : " + filePath);
                return INSTALL_ERROR_PARSE_FAILURE;
            }

            int resultCode = INSTALL_SUCCESS;
            mLogger.i("Install==> widgetID:" + widget.getWidgetId() + " widget:>" + widget.hashCode()
                    + "  flag:" + flag);
            installingId = widget.getWidgetId();

            // 尝试加锁
            boolean lockSuccess = WidgetInstallMonitor.getInstance().tryLock(installingId);

            // If another task holds the lock for this id, this task returns without unlocking,
            // because that lock belongs to the other install.
            if (lockSuccess) {
                mLogger.i("\u540c\u65f6\u5b89\u88c5\u60c5\u51b5\u68c0\u6d4b\u5b8c\u6bd5\uff0c\u5141\u8bb8\u4e0b\u4e00\u6b65\uff0cID\uff1a" + installingId + " widget:>" + widget.hashCode());
            } else {
                mLogger.i("\u540cID\u63d2\u4ef6\u6b63\u5728\u5b89\u88c5\uff0cID\uff1a" + installingId + " widgetObject: " + widget.hashCode());
                resultCode = INSTALL_ERROR_SAME_ID_IS_INSTALLING;
                return resultCode;
            }

            // 检测版本
            boolean doPreOptimize = ((flag & INSTALL_PRE_OPTIMIZE) == INSTALL_PRE_OPTIMIZE);
            // Compares against whatever widget with the same id is already in the registry.
            Widget sameIdWidget = getWidget(installingId);
            mLogger.i("\u5f00\u59cb\u68c0\u6d4b\u662f\u5426\u5df2\u5b89\u88c5\u3001\u5df2\u8fd0\u884c\uff0cID:" + installingId + " widget:>" + widget.hashCode());
            if (sameIdWidget == null) {
                mLogger.i("\u5f53\u524d\u662f\u5b89\u88c5\u5168\u65b0\u63d2\u4ef6\uff0c\u76f4\u63a5\u5b89\u88c5id:" + installingId + " widget:>" + widget.hashCode());
                newWidget = preInstallInternal(widget, doPreOptimize);
            } else {
                // Only a strictly higher version counts as new. Example: installed 3 and new 3
                // without flags gives INSTALL_ERROR_FOR_VERSION; with INSTALL_FORCE_LOW_VERSION it
                // reinstalls if the old widget is only installed.
                boolean isNewVersion = widget.getVersionCode() > sameIdWidget.getVersionCode();
                boolean force = ((flag & INSTALL_FORCE_LOW_VERSION) == INSTALL_FORCE_LOW_VERSION);
                if (isNewVersion || force) {
                    // 安装的版本高于原有插件，或者强制覆盖安装
                    if (sameIdWidget.getState() == 5) {
                        // 原插件仅处于已安装状态，允许覆盖安装，先将原插件卸载
                        mWidgetInstaller.doUninstall(sameIdWidget);
                        // The old widget's files are gone at this point, even if this pre-install
                        // then returns null.
                        newWidget = preInstallInternal(widget, doPreOptimize);
                    } else {
                        // 已启动或者已加载的插件，不可以覆盖安装,状态不正确
                        resultCode = INSTALL_ERROR_FOR_ALREADY_RUNNING;
                        if (isNewVersion) {
                            // 当前为安装较高版本的已启动插件，先行预安装
                            preInstallInternal(widget, doPreOptimize);
                        }
                    }
                } else {
                    // 版本号错误
                    resultCode = INSTALL_ERROR_FOR_VERSION;
                }
            }

            // A null newWidget on the success path means preInstallWidget failed, which is
            // reported as a parse failure.
            if (resultCode == INSTALL_SUCCESS) {
                if (newWidget == null) {
                    resultCode = INSTALL_ERROR_PARSE_FAILURE;
                } else {
                    mWidgetInstaller.completeInstall(newWidget);
                }
            }
            mLogger.i("\u5b89\u88c5\u7ed3\u675f\uff0c\u51c6\u5907\u79fb\u9664\u5b89\u88c5\u68c0\u6d4b\u5217\u8868ID::>>" + installingId + " widget:>" + widget.hashCode());
            // Reached on every path after a successful tryLock, so the id is released whatever the
            // result.
            WidgetInstallMonitor.getInstance().unLock(installingId);
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            // Runs on the UI thread, so the registry edits below happen on that thread.
            switch (resultCode) {
                case INSTALL_SUCCESS:
                    // Removes any older entry with this id before adding, so the registry keeps
                    // one entry per id after a reinstall.
                    removeWidgetFromList(installingId);
                    mInstalledWidgets.add(newWidget);
                    ((WidgetImpl) newWidget).setState(5);
                    // On success the listener gets the parsed widget id.
                    listener.onInstallFinished(resultCode, installingId, filePath);
                    break;
                case INSTALL_ERROR_PARSE_FAILURE:
                    // An installed-only widget of this id was already uninstalled before the failed
                    // pre-install, so it leaves the list too.
                    removeWidgetFromList(installingId);
                    // The listener gets null as the widget id, even when a failed pre-install knew it.
                    listener.onInstallFinished(resultCode, null, filePath);
                    break;
                case INSTALL_ERROR_SAME_ID_IS_INSTALLING:
                case INSTALL_ERROR_FOR_VERSION:
                case INSTALL_ERROR_FOR_ALREADY_RUNNING:
                    // These rejections keep the parsed id so the caller can tell which widget was
                    // refused.
                    listener.onInstallFinished(resultCode, installingId, filePath);
                    break;
                // doInBackground returns no other codes, so nothing falls through here.
                default:
                    break;
            }
        }

    }

    /**
     * Thin wrapper that logs the attempt and a null result; callers decide how a null result is
     * reported.
     */
    private static Widget preInstallInternal(@NonNull Widget widget, boolean preOptimize) {
        mLogger.i("\u5f00\u59cb\u5b89\u88c5===>" + widget + " widget:>" + widget.hashCode() + " do preOptimize:" + preOptimize);
        Widget newWidget = mWidgetInstaller.preInstallWidget(widget, preOptimize);
        if (newWidget == null) {
            mLogger.e("\u5b89\u88c5\u5931\u8d25\uff0c\u8fd4\u56deWidget\u4e3anull");
        }
        return newWidget;
    }

    /**
     * 获取HostApp的版本号
     *
     * @param hostAppContext
     */
    private static int getHostAppVersionCode(Context hostAppContext) {
        // -1 is the fallback when the package lookup fails; initAndInstallAllPlugins treats it
        // like the "nothing stored" case.
        int ver = -1;
        String packageName = hostAppContext.getPackageName();
        try {
            PackageManager pkgMannager = hostAppContext.getPackageManager();
            PackageInfo packageInfo = pkgMannager.getPackageInfo(packageName, 0);
            ver = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            mLogger.w("Package '" + packageName + "' not found");
        }
        return ver;
    }

    /**
     * Null before init and after exit.
     */
    public static ActivityThread currentActivityThread() {
        return sActivityThread;
    }

    /**
     * 退出插件模块
     */
    public static void exit() {
        // The service controller is shut down before the shared state is cleared.
        ServiceController.getInstance().destroyServiceController();
        recycle();
    }

    /**
     * Resets the registry, listeners, start-listener map, installer, context and state so
     * shouldInitFramework accepts a new init; mIssueWidgets and mCurrentHostAppVersionCode are
     * left as they are.
     */
    private static void recycle() {
        if (mInstalledWidgets != null) {
            mInstalledWidgets.clear();
        }
        if (mFrameworkListeners != null) {
            mFrameworkListeners.clear();
        }
        if (mWidgetStartListenerMap != null) {
            mWidgetStartListenerMap.clear();
        }
        mWidgetInstaller = null;
        mHostAppContext = null;
        sActivityThread = null;
        mState = WidgetManagerState.INVALID_STATE;
    }

    /**
     * A repeat call while INITIALIZED re-sends the prepared event, so a listener added late still
     * learns that setup is done. INITIALIZING and UNSPPORTED just return false.
     */
    private static boolean shouldInitFramework() {
        if (mState != WidgetManagerState.INVALID_STATE) {
            mLogger.e("WidgetsManager Duplicate initialization!!!");
            if (mState == WidgetManagerState.INITIALIZED) {
                notifyWidgetManagerPrepared();
            }
            return false;
        }
        return true;
    }

    /**
     * On failure the state becomes UNSPPORTED and event 8 is sent. Because that state is not
     * INVALID_STATE, later init calls are refused until exit resets it.
     */
    private static boolean isSupportFramework(Context hostContext) {
        if (!FrameworkSupportVerifier.verifyFrameworkSupport(hostContext)) {
            mState = WidgetManagerState.UNSPPORTED;
            notifyFrameworkListeners(new FrameworkEvent(8));
            return false;
        }
        return true;
    }

    private static void initFramework(Context hostContext) {
        // The state changes before any work is done, so a second init arriving during setup is
        // rejected by shouldInitFramework.
        mState = WidgetManagerState.INITIALIZING;
        notifyFrameworkListeners(new FrameworkEvent(1));

        ContextProvider.init(hostContext);
        SharedPreferencesManager.createInstance(hostContext);
        mHostAppContext = hostContext;
        sActivityThread = ActivityThread.currentActivityThread();
        mWidgetInstaller = new WidgetInstaller(hostContext);
        // Clears the registry in place; the background install later replaces the list object
        // entirely.
        mInstalledWidgets.clear();
    }

    /**
     * Hook installation errors are caught and printed, and the state still becomes INITIALIZED
     * with the prepared event sent.
     */
    private static void initFrameworkLastStep() {
        try {
            HookInstaller.getInstance().installHook(mHostAppContext, null);
            HookInstaller.getInstance().setHookEnable(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        mState = WidgetManagerState.INITIALIZED;
        notifyWidgetManagerPrepared();
    }

    private static void installAssetsWidgets() {
        mLogger.d("installAssetsWidgets");
        ThreadUtils.startRunInSingleThread(new Runnable() {
            @Override
            public void run() {
                mInstalledWidgets = mWidgetInstaller.installAssetsWidgets();
                // The version is saved only after the asset install returns. If the process dies
                // first, the next start still sees a mismatch and installs the assets again.
                SharedPreferencesManager.putInt(KEY_CURRENT_HOSTAPP_VERSION_CODE,
                        mCurrentHostAppVersionCode);
                afterWidgetInstalled();
            }
        });
    }

    private static void installUpgradedWidgets() {
        mLogger.d("installUpgradedWidgets");
        ThreadUtils.startRunInSingleThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the same single-thread helper as the asset install, then goes through
                // the same final checks.
                mInstalledWidgets = mWidgetInstaller.installUpgradeWidgets();
                afterWidgetInstalled();
            }
        });
    }

    private static void reinstallPrivateWidgets() {
        ThreadUtils.startRunInSingleThread(new Runnable() {
            @Override
            public void run() {
                // Unlike afterWidgetInstalled, this path skips the duplicate check and the upgrade
                // completion call and goes straight to the last setup step.
                mInstalledWidgets = mWidgetInstaller.loadInstalledWidgets();
                initFrameworkLastStep();
            }
        });
    }

    private static void afterWidgetInstalled() {
        // 校验已加载的插件，通知升级完成，并完成框架初始化
        verifyInitialLoadedWidgets();
        UpgradeProvider.getUpgrader().onUpgradeCompleted();
        initFrameworkLastStep();
    }
    /**
     * 获取该框架的当前状态
     * @return 当前框架的状态
     */
    public static WidgetManagerState getCurrentState() {
        return mState;
    }

    /**
     * 对加载到的插件进行合法性校验
     */
    private static void verifyInitialLoadedWidgets() {
        // Compares every pair of entries. For a duplicated id, the lower version is dropped, and
        // on a tie the later one is dropped. Example: [A v2, A v3] drops A v2; [A v3, A v3] drops
        // the second entry.
        List<Widget> conflictWidgets = new ArrayList<Widget>();
        for (int i = 0; i < mInstalledWidgets.size() - 1; i++) {
            for (int j = i + 1; j < mInstalledWidgets.size(); j++) {
                Widget wi = mInstalledWidgets.get(i);
                Widget wj = mInstalledWidgets.get(j);
                if (TextUtils.equals(wi.getWidgetId(), wj.getWidgetId())) {
                    Widget conflictWidget = (wi.getVersionCode() >= wj.getVersionCode()) ? wj : wi;
                    conflictWidgets.add(conflictWidget);
                }
            }
        }

        // Runs after the scan, so the list is not changed while its indices are in use.
        removeConflictWidgets(conflictWidgets);
    }

    private static void removeConflictWidgets(List<Widget> conflictWidgets) {
        for (Widget widget : conflictWidgets) {
            // Each conflicting widget leaves the registry and is also uninstalled through the
            // installer.
            mInstalledWidgets.remove(widget);
            mWidgetInstaller.doUninstall(widget);
        }
    }

    /**
     * 通知框架监听器：框架初始化完成
     */
    private static void notifyWidgetManagerPrepared() {
        // Event 2 is the prepared event; it is sent both at the end of setup and on repeated init
        // calls once setup is done.
        FrameworkEvent event = new FrameworkEvent(2);
        notifyFrameworkListeners(event);
    }

    private static void notifyFrameworkListeners(FrameworkEvent event) {
        for (FrameworkEventListener listener : mFrameworkListeners) {
            mLogger.d("notifyFrameworkListeners = " + event.getEventType());
            // Runs on the caller's thread, which after background installs is the install thread.
            listener.onFrameworkEvent(event);
        }
    }

    /**
     * 获取当前已安装的插件
     * @return 已安装插件列表
     */
    public static List<Widget> getInstalledWidgets() {
        // Returns a new list, so callers can change it without touching the registry; the Widget
        // objects themselves are shared.
        List<Widget> list = new ArrayList<Widget>();
        list.addAll(mInstalledWidgets);
        return list;
    }

    /**
     * 通过ID查找插件对应的IssueType。
     * @param pkg 插件ID
     * @return 插件对应的IssueType
     */
    public static IssueType getIssueType(String pkg) {
        IssueType ret = null;
        for (IssueType issueType : mIssueWidgets) {
            // A null pkg never matches, so the method returns null.
            if (null != pkg && pkg.equals(issueType.getWidgetId())) {
                ret = issueType;
                break;
            }
        }
        return ret;
    }

    /**
     * 卸载当前插件
     * @param widgetId 插件ID
     */
    public static void uninstallWidget(String widgetId) {
        // Removes the registry entry and deletes the files at the widget's location directly,
        // without going through the installer or checking the widget's state.
        Widget widget;
        synchronized (mInstalledWidgets) {
            widget = getWidget(widgetId);
            if (null != widget) {
                mInstalledWidgets.remove(widget);
                IOUtils.deleteFileOrDir(new File(widget.getLocation()));
                widget = null;
            }
        }
    }

    public static Context getHostAppContext() {
        return mHostAppContext;
    }

    /**
     * Guards registry reads in getWidget.
     */
    private static ReentrantReadWriteLock readyLock = new ReentrantReadWriteLock();
    /**
     * 插件安装或者升级成功
     */
    public static final int INSTALL_SUCCESS = 0;

    /**
     * 插件安装过程中解析失败
     */
    public static final int INSTALL_ERROR_PARSE_FAILURE = 0x0a;

    /**
     * 同ID插件正在安装
     */
    public static final int INSTALL_ERROR_SAME_ID_IS_INSTALLING = 0x0b;

    /**
     * 安装较低版本
     */
    public static final int INSTALL_ERROR_FOR_VERSION = 0x0c;

    /**
     * 对已经启动或者运行的插件进行覆盖安装
     */
    public static final int INSTALL_ERROR_FOR_ALREADY_RUNNING = 0x0d;

    /**
     * 卸载成功状态
     */
    public static final int UNINSTALL_SUCCESS = 0;

    /**
     * 不允许卸载当前插件
     */
    public static final int UNINSTALL_ERROR_ILLEGAL_STATE = -0x0a;

    /**
     * 必须在UI线程卸载插件
     */
    public static final int UNINSTALL_ERROR_NOT_UI_THREAD = -0x14;

    /**
     * resultCode is UNINSTALL_SUCCESS, one of the negative UNINSTALL_ERROR codes, or whatever the
     * installer's asynchronous uninstall reports.
     */
    public interface WidgetUninstallListener {
        void onUninstallFinished(int resultCode, String widgetId);
    }

    /**
     * resultCode is INSTALL_SUCCESS or one of the INSTALL_ERROR codes; widgetId is null on a parse
     * failure.
     */
    public interface WidgetInstallListener {
        void onInstallFinished(int resultCode, String widgetId, String apkFilePath);
    }

    /**
     * 通过id查找插件
     * @param id 插件id
     * @return 插件
     */
    public static Widget getWidget(String id) {
        mLogger.d("getWidget id =#" + id + "#");
        Widget widget = null;
        // Scans the whole list without breaking, so when ids repeat, the last match wins.
        readyLock.readLock().lock();
        try {
            for (Widget w : mInstalledWidgets) {
                if (w.getWidgetId().equals(id)) {
                    widget = w;
                }
            }
        } catch (Exception e) {
            mLogger.d("e = " + e);
        } finally {
            readyLock.readLock().unlock();
        }
        mLogger.d("getWidget widget = " + widget);
        return widget;
    }

    /**
     * Matches by id with TextUtils.equals and removes by object identity.
     */
    private static void removeWidgetFromList(String widgetId) {
        for (int i = 0; i < mInstalledWidgets.size(); i++) {
            Widget widget = mInstalledWidgets.get(i);
            if (widget != null && TextUtils.equals(widget.getWidgetId(), widgetId)) {
                mInstalledWidgets.remove(widget);
            }
        }
    }

    /**
     * 添加框架监听器
     * @param listener 待添加的监听器
     */
    public static void addFrameworkEventListener(FrameworkEventListener listener) {
        // Skips a listener that is already registered, so it is notified once per event.
        if (!mFrameworkListeners.contains(listener)) {
            mFrameworkListeners.add(listener);
        }
    }

    /**
     * 移除框架监听器
     * @param listener 待移除的监听器
     */
    public static void removeFrameworkEventListener(FrameworkEventListener listener) {
        mFrameworkListeners.remove(listener);
    }

    /**
     * 异步启动插件
     * @param widget 待启动插件
     * @param extras 外部参数
     */
    public static void widgetAsyncLaunch(@NonNull Widget widget, @Nullable Bundle extras) {
        // Guards against null in spite of the annotation; a null widget has no listeners to tell,
        // so only a log line is written.
        if (widget == null) {
            mLogger.e("on widgetStart, widget can't NULL!!");
            return;
        }
        mLogger.i("On widgetAsyncStart for id:" + widget.getWidgetId());
        WidgetImpl integratedWidget = (WidgetImpl) widget;
        if (ThreadUtils.isNotUIThread()) {
            // -1 marks a call made off the UI thread and -2 a widget that is already loading or
            // starting; both are reported through the widget's listeners.
            integratedWidget.notifyListenersOnError(11, -1);
            mLogger.e("\u542f\u52a8\u9519\u8bef\uff1a\u5fc5\u987b\u5728UI\u7ebf\u7a0b\u542f\u52a8\uff0c\u63d2\u4ef6id:" + integratedWidget.getWidgetId());
            return;
        }
        // 10: 正在加载，20: 正在启动
        if (integratedWidget.getState() == 10 || integratedWidget.getState() == 20) {
            integratedWidget.notifyListenersOnError(11, -2);
            mLogger.e("\u542f\u52a8\u9519\u8bef\uff1a\u63d2\u4ef6\u6b63\u5728loading\u6216starting , id=" + integratedWidget.getWidgetId());
            return;
        }
        // Notifies 10, the value the check above treats as loading, before the launch starts, so a
        // second call during the launch is refused.
        integratedWidget.notifyListeners(10);
        WidgetLauncher launcher = new WidgetLauncher(newLaunchListener);
        // The result arrives later through newLaunchListener.
        launcher.doAsyncLaunch(mHostAppContext, integratedWidget, extras);
    }

    /**
     * 同步启动插件
     * @param widget 插件
     * @param extras 外部参数
     */
    public static void widgetStart(@NonNull Widget widget, Bundle extras) {
        mLogger.i("On widgetStart for id:" + widget.getWidgetId());
        WidgetLauncher launcher = new WidgetLauncher();
        WidgetImpl integratedWidget = (WidgetImpl) widget;
        // Runs on the calling thread; only a result of 12 is treated as success, and any other
        // value is sent as the error reason with 11.
        int startResult = launcher.doStart(integratedWidget, extras);
        if (startResult == 12) {
            integratedWidget.notifyListeners(startResult);
        } else {
            integratedWidget.notifyListenersOnError(11, startResult);
        }
    }

    /**
     * 停止当前插件
     * @param widget 待停止插件
     */
    public static void widgetStop(@NonNull Widget widget) {
        mLogger.i("On widgetStop for id:" + widget.getWidgetId());
        WidgetLauncher launcher = new WidgetLauncher();
        WidgetImpl integratedWidget = (WidgetImpl) widget;
        // Only 32 counts as a successful stop; other results are reported with 31.
        int stopResult = launcher.doStop(integratedWidget);
        mLogger.i("stop result code : " + stopResult);
        if (stopResult == 32) {
            integratedWidget.notifyListeners(stopResult);
        } else {
            integratedWidget.notifyListenersOnError(31, stopResult);
        }
    }

    /**
     * 异步加载插件
     * @param widget 待加载插件
     */
    public static void widgetLoad(@NonNull Widget widget) {
        mLogger.i("On widgetLoad for id:" + widget.getWidgetId());
        WidgetLoader loader = new WidgetLoader((WidgetImpl) widget);
        // Completion is reported through the widget's listeners: 22 on success, 21 with the reason
        // on failure.
        loader.doAsyncLoad(mHostAppContext, new WidgetLoader.WidgetLoadListener() {
            @Override
            public void onLoadSuccess(WidgetImpl widget, WidgetContext widgetContext) {
                widget.notifyListeners(22);
            }

            @Override
            public void onLoadFailure(WidgetImpl widget, int errorReason) {
                widget.notifyListenersOnError(21, errorReason);
            }
        });
    }

    /**
     * 卸载当前插件
     * @param widget 待卸载插件
     */
    public static void widgetUnload(@NonNull Widget widget) {
        mLogger.i("On widgetUnload for id:" + widget.getWidgetId());
        WidgetImpl integratedWidget = (WidgetImpl) widget;
        WidgetLoader loader = new WidgetLoader(integratedWidget);
        // Synchronous; only 42 counts as success, and other results are reported with 41.
        int unloadResult = loader.doUnload();
        mLogger.i("unload result code : " + unloadResult);
        if (unloadResult == 42) {
            integratedWidget.notifyListeners(unloadResult);
        } else {
            integratedWidget.notifyListenersOnError(41, unloadResult);
        }
    }

    /**
     * Package-level callback used only by startWidgetAsync and routed through
     * mWidgetStartListenerMap.
     */
    interface WidgetInnerStartListener {
        void onStartFinished(boolean success, int errorReason);
    }

    /**
     * 开启插件跳转
     * @param widget 待跳转的插件
     * @param extras 插件跳转时所需要的数据
     * @param startListener 跳转监听器
     */
    static void startWidgetAsync(Widget widget, Bundle extras, WidgetInnerStartListener startListener) {
        // Returns without any callback, because there is no listener to tell or no widget to key
        // it by.
        if (widget == null || startListener == null) {
            mLogger.e("on startWidgetAsync, widget or startListener can't NULL!");
            return;
        }
        // 10: 正在加载，20: 正在启动
        if (widget.getState() == 10 || widget.getState() == 20) {
            // A start that is already in progress is ignored, and the listener is not notified.
            mLogger.e("The widget is starting , id=" + widget.getWidgetId());
            return;
        }

        mLogger.i("widget>>" + widget + " state=====" + widget.getState());
        // Replaces any earlier listener for this id, so only the most recent caller gets the
        // result.
        mWidgetStartListenerMap.put(widget.getWidgetId(), startListener);
        WidgetLauncher launcher = new WidgetLauncher(sLaunchListener);
        launcher.doAsyncLaunch(mHostAppContext, widget, extras);
    }

    public static WidgetContext getWidgetContext(String widgetId) {
        Widget widget = getWidget(widgetId);
        // Null when no widget with this id is registered.
        if (widget == null) {
            mLogger.i("\u672a\u627e\u5230\u63d2\u4ef6\uff0cid=" + widgetId);
            return null;
        }
        return widget.getWidgetContext();
    }

}
