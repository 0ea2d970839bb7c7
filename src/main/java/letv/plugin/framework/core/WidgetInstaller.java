/*
 * Installs widget APK packages into the app's private plugins directory and removes them again.
 * Packages come from the system partition's plugin folder, from downloaded upgrade files, or from
 * a developer folder on external storage, and each is copied into the install directory. A load
 * pass then deletes anything that is not a parseable .apk, creates each widget's dex and lib
 * directories and extracts its native libraries. A single widget goes through preInstallWidget and
 * then completeInstall, which drops older versions of that widget. Uninstall runs doUninstall,
 * either directly or on a background task.
 */
package letv.plugin.framework.core;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.upgrade.UpgradeProvider;
import letv.plugin.framework.utils.DirectoryIterator;
import letv.plugin.framework.utils.FileUtils;
import letv.plugin.framework.utils.IOUtils;
import letv.plugin.framework.utils.StringUtils;

/**
 * The widget installer, which installs widget packages from any wherever and delete them
 * while uninstalling it.
 *
 */
final class WidgetInstaller {

    private final Logger mLogger = new Logger(WidgetInstaller.class.getSimpleName());

    /**
     * This prefix is repeated onto the extension-less name of a displaced package until the name
     * is unused.
     */
    private static final String PLUGIN_PACKAGE_BAK_PREFIX = "bak-";
    private static final String APK_LIB = "lib";
    private static final String LIB_PREFIX = "lib";
    private static final String LIB_SUFFIX = ".so";
    /**
     * Only directory entries with this extension, compared ignoring case, survive a load pass.
     */
    private static final String WIDGET_FILE_EXTENSION = ".apk";
    private final Context mContext;
    private final WidgetParser widgetParser;

    private static final String LETV_PLUGIN_TEST_DIR = "/sdcard/letv_plugin/";
    private static final String TEST_PLUGIN_APK_FILENAME = "PluginTestWidget-debug.apk";


    WidgetInstaller(Context context) {
        mContext = context;
        widgetParser = new WidgetParser(context);
    }

    /**
     * Full reinstall: the install directory is created or emptied before the system copies go in,
     * and the returned list holds what parses afterwards.
     */
    List<Widget> installAssetsWidgets() {
        mLogger.d("installAssetsWidgets start");

        //1 make or clear install folder
        makeOrClearInstallFolder();

        //2 copy prebuilt widgets from the system partition
        copyPrebuiltWidgets();

        //3 load & parse widgets and extract it
        List<Widget> installedWidgets = loadInstalledWidgets();

        mLogger.d("installAssetsWidgets end");

        return installedWidgets;
    }

    /**
     * Downloaded upgrade packages are copied over the existing install directory without clearing
     * it, and then every package there is reloaded.
     */
    List<Widget> installUpgradeWidgets() {
        mLogger.d("installUpgradeWidgets start");

        copyUpgradedWidgets();

        //load & parse & extract
        List<Widget> installedWidgets = loadInstalledWidgets();

        mLogger.d("installUpgradeWidgets end");
        return installedWidgets;
    }


    /**
     * Deletes each entry of the install directory whose file name, extension included, appears in
     * offList; a null list deletes nothing.
     */
    void offlineWidgets(List<String> offList) {
        mLogger.d("offlineWidgets start");

        if (null != offList) {
            for (String offPath : offList) {
                mLogger.d("offlineWidgets path = " + offPath);
            }
        }

        File file = new File(getWidgetInstallDir());

        if (file.isDirectory() && file.exists()) {
            File[] childFiles = file.listFiles();
            for (File childFile : childFiles) {
                String fileName = childFile.getName();
                if (null != offList && offList.contains(fileName)) {
                    mLogger.d("offlineWidgets name = " + fileName);
                    IOUtils.deleteFileOrDir(childFile);
                }
            }
        }

        mLogger.d("offlineWidgets end");
    }

    /**
     * Copies from the system plugin folder only the files named in updateList. With clearInstalled
     * true, the install directory is emptied first. Nothing is parsed here.
     */
    void installPrebuiltWidgets(List<String> updateList, boolean clearInstalled) {
        mLogger.d("installPrebuiltWidgets start");

        if (clearInstalled) {
            //1 make or clear install folder

            makeOrClearInstallFolder();
        }

        //2 copy widget from prebuild in system and install it
        copyPrebuiltWidgets(updateList);

        mLogger.d("installPrebuiltWidgets end");
    }


    /**
     * Like installUpgradeWidgets but without the load pass, so the copied packages are not parsed
     * or returned here.
     */
    void installUpgradeWidgetsNew() {
        mLogger.d("installUpgradeWidgets start");
        copyUpgradedWidgets();
    }

    void instatllDevWidgets() {
        mLogger.d("instatllDevWidgets start");
        copyDevWidgets();
    }

    /**
     * Copies the package to its versioned install name, parses that copy and prepares its
     * directories. Returns null if parsing fails or the dex directory cannot be created. The
     * returned widget points at the installed copy, not at the original location.
     */
    Widget preInstallWidget(@NonNull Widget widget, boolean preOptimize) {
        String installedWidgetPath = copyToInstallDir(widget);
        //修改widget指向的地址为安装后插件地址

        Widget installedWidget = widgetParser.parseWidget(installedWidgetPath);
        if (installedWidget == null) {
            mLogger.e("插件安装后解析失败！插件id:" + widget.getWidgetId() + " 插件原地址:" + widget.getLocation());
        } else {
            //提前创建出dex目录
            if(!createOutputDir(installedWidget)) {
                installedWidget = null;
            } else {
                if (preOptimize) {
                    // The loader instance is not kept. It is created so that the dex directory
                    // gets filled, and if the directory is empty afterwards this is logged as an
                    // optimize failure.
                    new WidgetClassLoader(installedWidget.getLocation(), installedWidget.getDexDir(), installedWidget.getLibDir(), mContext.getClassLoader(), null);
                    File file = new File(installedWidget.getDexDir());
                    String[] files = file.list();
                    // A null listing is not logged; only an empty one is.
                    if (files != null && files.length == 0) {
                        mLogger.i("Optimize failure, odex already loaded to memory! id:" + widget.getWidgetId() + " version:" + widget.getVersionCode());
                    }
                }
            }


        }
        return installedWidget;
    }

    /**
     * Only the dex directory decides the result; a failure to create the lib directory is ignored.
     */
    private boolean createOutputDir(Widget widget) {
        if(!IOUtils.createDir(widget.getDexDir())) {
            return false;
        }
        IOUtils.createDir(widget.getLibDir());
        return true;
    }

    /**
     * widget must be a WidgetImpl, because it is cast for the task.
     */
    void doAsyncUninstall(@NonNull Widget widget, WidgetManager.WidgetUninstallListener listener) {
        new UninstallTask((WidgetImpl)widget, listener)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs doUninstall off the main thread. onPostExecute then reports UNINSTALL_SUCCESS on the
     * main thread whatever the deletes did.
     */
    private class UninstallTask extends AsyncTask<Void, Void, Void> {

        private final WidgetImpl widget;
        private final WidgetManager.WidgetUninstallListener uninstallListener;

        public UninstallTask(@NonNull WidgetImpl widget, WidgetManager.WidgetUninstallListener listener) {
            this.widget = widget;
            this.uninstallListener = listener;
        }

        @Override
        protected Void doInBackground(Void... params) {
            doUninstall(widget);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (uninstallListener != null) {
                uninstallListener.onUninstallFinished(WidgetManager.UNINSTALL_SUCCESS, widget.getWidgetId());
            }
        }
    }

    /**
     * Deletes the package file and the dex files that share its base name. The lib directory is
     * deleted only when no other version of the widget remains in the install directory. The data
     * directory is deleted only when, in addition, the dex directory is left empty. If the dex
     * directory is missing, list returns null and the data directory is kept.
     */
    public void doUninstall(Widget widget) {
        mLogger.i("doUninstall on thread: " + Thread.currentThread().getName() + " for id:===" + widget.getWidgetId());
        String apkFile = widget.getLocation();
        IOUtils.deleteFileOrDir(new File(apkFile));

        final String fileName = FileUtils.extractFileName(apkFile);
        //首先删除ODEX，准备好成功的条件。
        DirectoryIterator.start(widget.getDexDir(), new DirectoryIterator.FileProcessor() {
            @Override
            public boolean process(File file) {
                String name = FileUtils.extractFileName(file.getAbsolutePath());
                // Base names without extension are compared, so for an install file w1Clock3.apk,
                // a dex file named w1Clock3 with any extension is removed.
                if (fileName.equals(name)) {
                    mLogger.i("doUninstall===========> " + file.getAbsolutePath());
                    file.delete();
                }
                return false;
            }
        });

        if (!hasOtherVersionApk(widget)) {
            //安装库目录
            String libDir = widget.getLibDir();
            IOUtils.deleteFileOrDir(new File(libDir));

            File dexDir = new File(widget.getDexDir());
            String[] files = dexDir.list();
            if (files!=null&&files.length==0) {
                //数据目录
                String dataDir = widget.getDataDir();
                IOUtils.deleteFileOrDir(new File(dataDir));
            }
        }

    }

    /**
     * Install file names are id + name + versionCode + .apk, so the id and name alone form a
     * version-free prefix. Example: for w1Clock3.apk the prefix is w1Clock, and a sibling
     * w1Clock4.apk makes this return true.
     */
    private boolean hasOtherVersionApk(Widget widget) {
        String noVerName = widget.getWidgetId() + widget.getName();
        String fullName = FileUtils.extractFileNameWithExt(widget.getLocation());
        File[] apkFiles = new File(getWidgetInstallDir()).listFiles();
        boolean has = false;
        if (apkFiles != null) {
            for (File file : apkFiles) {
                String name = file.getName();
                if (name.startsWith(noVerName) && !name.equals(fullName)) {
                    mLogger.i("has other version widget for id:" + widget.getWidgetId());
                    has = true;
                }
            }
        }
        return has;
    }

    /**
     * Order matters: older packages and dex files are removed first, and then the lib directory is
     * cleared and refilled from this widget's package. A null widget is ignored.
     */
    public void completeInstall(Widget widget) {
        if (widget == null) return;
        doClearForInstallFinished(widget);
        installSoLibInWidgetApk(widget);
    }


    private void doClearForInstallFinished(Widget widget) {
        mLogger.i("doClearForInstallFinished  for id:" + widget.getWidgetId());
        final String noVerName = widget.getWidgetId() + widget.getName();
        final String stayApkName = FileUtils.extractFileNameWithExt(widget.getLocation());

        //清理老的APK
        DirectoryIterator.start(getWidgetInstallDir(), new DirectoryIterator.FileProcessor() {
            @Override
            public boolean process(File file) {
                String name = file.getName();
                // Only stayApkName is kept among files with the same id and name prefix; for
                // example, w1Clock2.apk is removed when w1Clock3.apk is kept.
                if (name.startsWith(noVerName) && !name.equals(stayApkName)) {
                    mLogger.i("clear apk======>>>" + file.getAbsolutePath());
                    file.delete();
                }
                return false;
            }
        });

        //清理老的ODEXT
        final String fileName = FileUtils.extractFileName(widget.getLocation());
        DirectoryIterator.start(widget.getDexDir(), new DirectoryIterator.FileProcessor() {
            @Override
            public boolean process(File file) {
                String name = FileUtils.extractFileName(file.getAbsolutePath());
                // Every dex file whose base name differs from the kept package's base name is
                // deleted, so output left by older versions is removed.
                if (!fileName.equals(name)) {
                    mLogger.i("clear odex>>>>>>>==" + file.getAbsolutePath());
                    file.delete();
                }
                return false;
            }
        });

    }

    /**
     * Downloaded files keep their own names, because the timestamp helper returns names unchanged.
     * They go through the backup rule of copyToInstallDir(String).
     */
    private void copyUpgradedWidgets() {
        // Duplicate plugin apks which are already downloaded to widgetInstall dir, assumes they are legal
        // and do not do module check currently
        List<String> downloadedPackagesPath = UpgradeProvider.getUpgrader().getDownloadedFiles();
        if (downloadedPackagesPath == null) {
            return;
        }

        mLogger.d("Plugin's upgrade apks which are already downloaded, to widgetInstall: " + downloadedPackagesPath);
        for (String pkgFilePath : downloadedPackagesPath) {
            copyToInstallDir(pkgFilePath);
        }
    }

    /**
     * Copies every entry of plugin_dev on external storage. Any exception, including one from a
     * missing folder, is logged and stops the remaining copies.
     */
    private void copyDevWidgets() {
        Logger.d("DevPlugin", "copyDevPlugin ... ");
        try {
            String devDirPath = Environment.getExternalStorageDirectory() + File.separator + "plugin_dev";
            File devDirFile = new File(devDirPath);
            File[] devDirFiles = devDirFile.listFiles();

            for (File file : devDirFiles) {
                mLogger.d("copyDevWidgets PluginPath = " + file.getName());
                copyToInstallDir(file.getAbsolutePath());
            }
        } catch (Exception e) {
            mLogger.d("copyDevWidgets e = " + e);
        }


    }

    /**
     * Returns the destination path even when no copy was needed, and returns null only when the
     * source is missing.
     */
    private String copyToInstallDir(Widget widget) {
        // 转化为File参数形式
        String srcPath = widget.getLocation();
        File srcFile = new File(srcPath);
        if (!srcFile.exists()) {
            return null;
        }

        // 目标插件名由id、名称和版本号组成
        String installFileName = makeInstallFileName(widget);


        // widget安装目录是一个内部目录，用户无法通过其他第三方直接编辑，安全存储
        //1 检查当前对应的插件apk文件是否存在
        //2 若存在，则检查当前apk文件内容是否与之前插件内容一样，即是否有修改
        //3 若没有修改，则不用拷贝
        //4 若有修改或者目录文件不存在，则直接更新，以加载最新插件版本
        String dstFilePath = getWidgetInstallDir() + installFileName;
        File dstFile = new File(dstFilePath);
        // The copy is skipped only when a file is already there and FileUtils.isSameFile reports
        // it equal to the source.
        if (!dstFile.exists() || !FileUtils.isSameFile(srcFile, dstFile)) {
            IOUtils.copyFile(srcPath, dstFilePath);
        }
        return dstFilePath;
    }

    /**
     * Example: id w1, name Clock and versionCode 3 give w1Clock3.apk. The id and name part is the
     * prefix later used to find other versions.
     */
    private String makeInstallFileName(@NonNull Widget widget) {
        String id = widget.getWidgetId();
        String name = widget.getName();
        int versionCode = widget.getVersionCode();
        return id + name + versionCode + WIDGET_FILE_EXTENSION;
    }

    /**
     * Copies a fixed package from a shared storage test folder through the upgrade copy path.
     */
    void copyUpgradedWidgetsForTest() {
        copyToInstallDir(LETV_PLUGIN_TEST_DIR + TEST_PLUGIN_APK_FILENAME);
    }

    /**
     * An existing destination is renamed rather than overwritten. Example: if foo.apk exists, it
     * becomes bak-foo; if bak-foo also exists, it becomes bak-bak-foo, and so on until an unused
     * name is found.
     */
    private String copyToInstallDir(String filePath) {
        File srcPkgFile = new File(filePath);
        if (!srcPkgFile.exists()) {
            return null;
        }

        String widgetInstallDir = getWidgetInstallDir();
        String dstFilename = suffixFilenameWithTimeStamp(srcPkgFile.getName());
        String dstFilePath = widgetInstallDir + dstFilename;
        File dstFile = new File(dstFilePath);
        if (dstFile.exists()) {
            // rename old version plugin package
            // The backup drops the plugin extension, so the next load deletes it instead of
            // loading it as a widget.
            String backupFilename = FileUtils.extractFileName(dstFilename);
            File backupFile;
            do {
                backupFilename = PLUGIN_PACKAGE_BAK_PREFIX + backupFilename;
                backupFile = new File(widgetInstallDir, backupFilename);
            } while (backupFile.exists());
            // Frees dstFilePath so the copy below writes a fresh file.
            dstFile.renameTo(backupFile);
            mLogger.w("Plugin will be overwritten by upgrade package, rename old version plugin package: " + dstFilename + " --> " + backupFilename);
        }

        IOUtils.copyFile(filePath, dstFilePath);
        mLogger.d("Copy upgrade apk file: " + filePath + " --> " + dstFilePath);

        return dstFilePath;
    }


    /**
     * Copies every entry under the assets plugins folder into the install directory under its own
     * name. An entry that fails to open or copy is logged, and the loop moves on.
     */
    private void copyAssetsWidgets() {
        AssetManager assetManager = mContext.getAssets();
        String[] assetsWidgetsFiles = null;
        try {
            assetsWidgetsFiles = assetManager.list("plugins");
        } catch (IOException e) {
            e.printStackTrace();
        }

        if (assetsWidgetsFiles != null) {
            //fileName contain extension
            for (String filePath : assetsWidgetsFiles) {
                InputStream is = null;
                try {
                    is = assetManager.open("plugins" + File.separator + filePath);
                    String targetName = suffixFilenameWithTimeStamp(filePath);
                    try {
                        File installedFile = new File(getWidgetInstallDir() + targetName);
                        copy(is, installedFile);
                        mLogger.d("Copy plugin in asset: " + targetName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeStream(is);
                }
            }
        }
    }

    /**
     * Copies every file of the system partition's plugin folder into the install directory under
     * the same name, replacing any file of that name. One file failing does not stop the others.
     */
    private void copyPrebuiltWidgets() {

        File rootFile = Environment.getRootDirectory();

        if(null==rootFile) {
            return;
        }

        File prebuiltFile = new File(Environment.getRootDirectory() + File.separator + "plugin");

        File[] prebuiltWidgetsFiles = prebuiltFile.listFiles();

        if (prebuiltWidgetsFiles != null) {
            //fileName contain extension
            for (File file : prebuiltWidgetsFiles) {
                InputStream is = null;
                try {
                    is = new FileInputStream(file);
                    String targetName = suffixFilenameWithTimeStamp(file.getName());
                    try {
                        File installedFile = new File(getWidgetInstallDir() + targetName);
                        copy(is, installedFile);
                        mLogger.d("Copy plugin in prebuilt: " + targetName);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeStream(is);
                }
            }
        }
    }

    /**
     * The same copy as the parameterless variant, limited to files whose names, extension
     * included, are in updateList. It returns early when StringUtils.listEmpty reports the list
     * empty.
     */
    private void copyPrebuiltWidgets(List<String> updateList) {
        mLogger.d("update size == " + (null == updateList ? 0 : updateList.size()));

        if (null != updateList) {
            for (String updatePath : updateList) {
                mLogger.d("wmg updateList updatePath == " + updatePath);
            }
        }

        File rootFile = Environment.getRootDirectory();

        if (null == rootFile || StringUtils.listEmpty(updateList)) {
            return;
        }

        File prebuiltFile = new File(Environment.getRootDirectory() + File.separator + "plugin");

        File[] prebuiltWidgetsFiles = prebuiltFile.listFiles();

        if (prebuiltWidgetsFiles != null) {
            //fileName contain extension
            for (File file : prebuiltWidgetsFiles) {

                if (null != updateList && updateList.contains(file.getName())) {
                    mLogger.d("copyPrebuiltWidgets fileName: " + file.getName());
                    InputStream is = null;
                    try {
                        is = new FileInputStream(file);
                        String targetName = suffixFilenameWithTimeStamp(file.getName());
                        try {
                            File installedFile = new File(getWidgetInstallDir() + targetName);
                            copy(is, installedFile);
                            mLogger.d("Copy plugin in prebuilt: " + targetName);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        IOUtils.closeStream(is);
                    }
                }
            }
        }
    }

    /**
     * Every entry that is not an .apk, directories included, and every .apk that fails to parse is
     * deleted from the install directory. Each remaining widget gets its dex and lib directories
     * and freshly extracted native libraries.
     */
    List<Widget> loadInstalledWidgets() {
        mLogger.d("loadInstalledWidgets start");
        List<Widget> installedWidgets = new ArrayList<>();
        File file = new File(getWidgetInstallDir());

        if (file.isDirectory() && file.exists()) {
            File[] childFiles = file.listFiles();
            // An empty or unreadable directory yields an empty list, never null.
            if (childFiles == null || childFiles.length == 0) {
                return installedWidgets;
            }
            for (File childFile : childFiles) {
                String filePath = childFile.getAbsolutePath();
                String ext = FileUtils.extractFileExt(filePath);

                if (!WIDGET_FILE_EXTENSION.equalsIgnoreCase(ext)) {
                    //不是插件文件直接删除
                    IOUtils.deleteFileOrDir(childFile);
                } else {
                    Widget widget = widgetParser.parseWidget(filePath);
                    if (widget == null) {
                        IOUtils.deleteFileOrDir(childFile);
                    } else {

                        //创建出各种需要的目录

                        createOutputDir(widget);

                        installSoLibInWidgetApk(widget);

                        installedWidgets.add(widget);
                    }
                }
            }
        }

        mLogger.d("loadInstalledWidgets end");
        return installedWidgets;
    }

    /**
     * The same pass as loadInstalledWidgets(), except that only .apk files named in loadList are
     * parsed. Other .apk files are left on disk untouched, while non-.apk entries are still
     * deleted even when loadList is null.
     */
    List<Widget> loadInstalledWidgets(List<String> loadList) {
        mLogger.d("loadInstalledWidgets start");

        if (null != loadList) {
            for (String loadPath : loadList) {
                mLogger.d("loadInstalledWidgets loadPath = " + loadPath);
            }
        }
        List<Widget> installedWidgets = new ArrayList<>();
        File file = new File(getWidgetInstallDir());

        if (file.isDirectory() && file.exists()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                return installedWidgets;
            }
            for (File childFile : childFiles) {
                mLogger.d("wmg loadInstalledWidgets childFile  = " + childFile.getName());
                String filePath = childFile.getAbsolutePath();
                String ext = FileUtils.extractFileExt(filePath);

                if (!WIDGET_FILE_EXTENSION.equalsIgnoreCase(ext)) {
                    //不是插件文件直接删除
                    IOUtils.deleteFileOrDir(childFile);
                } else {
                    if (null != loadList && loadList.contains(childFile.getName())) {

                        Widget widget = widgetParser.parseWidget(filePath);

                        mLogger.d("wmg parseWidget name = " + filePath + " widget = " + widget);


                        if (widget == null) {
                            IOUtils.deleteFileOrDir(childFile);
                        } else {

                            //创建出各种需要的目录

                            createOutputDir(widget);

                            installSoLibInWidgetApk(widget);

                            installedWidgets.add(widget);
                        }
                    }
                }
            }
        }

        mLogger.d("loadInstalledWidgets end");
        return installedWidgets;
    }


    /**
     * Parses .apk files in place in plugin_dev on external storage without copying them. Files
     * that fail to parse or are not .apk files are logged or skipped, never deleted.
     */
    List<Widget> loadDevWidgets() {
        mLogger.d("loadDevWidgets start");
        String devDir = Environment.getExternalStorageDirectory() + File.separator + "plugin_dev";
        List<Widget> installedDevWidgets = new ArrayList<>();
        File file = new File(devDir);
        if (null != file && file.isDirectory() && file.exists()) {
            File[] childFiles = file.listFiles();
            if (childFiles == null || childFiles.length == 0) {
                return installedDevWidgets;
            }
            for (File childFile : childFiles) {
                String filePath = childFile.getAbsolutePath();
                String ext = FileUtils.extractFileExt(filePath);

                if (WIDGET_FILE_EXTENSION.equalsIgnoreCase(ext)) {
                    Widget widget = widgetParser.parseWidget(filePath);
                    if (widget == null) {
                        Logger.d("DevPlugin", "Plugin install error");
                    } else {
                        Logger.d("DevPlugin", "Plugin install success");
                        createOutputDir(widget);
                        installSoLibInWidgetApk(widget);
                        installedDevWidgets.add(widget);
                    }

                }
            }
        }
        mLogger.d("loadDevWidgets end");
        return installedDevWidgets;
    }

    /**
     * Clears the lib directory, then extracts native libraries whose entry path has exactly three
     * parts, lib/<abi>/lib*.so. Entries for Build.CPU_ABI are always taken; entries for
     * Build.CPU_ABI2 are taken only until the first primary-ABI entry is seen. Example: with
     * primary arm64-v8a and secondary armeabi-v7a, an APK with only armeabi-v7a libraries yields
     * all of them. An APK with both yields the arm64-v8a set plus any armeabi-v7a files listed
     * before the first arm64-v8a entry, and same-named primary files then overwrite those.
     */
    private void installSoLibInWidgetApk(Widget widget) {

        File libDir = new File(widget.getLibDir());
        IOUtils.clearDir(libDir);

        try {
            String apkPath = widget.getLocation();

            ZipFile zipFile = new ZipFile(new File(apkPath));
            boolean hasPrimaryAbi = false;
            Enumeration<? extends ZipEntry> entries = zipFile.entries();

            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (entry == null || entry.isDirectory()) {
                    continue;
                }

                String fileName = entry.getName();
                // Zip entry names use '/', which is also the file separator on Android.
                String[] filePathAndName = fileName.split(File.separator);
                if (filePathAndName.length != 3) {
                    continue;
                }
                String libDirName = filePathAndName[0];
                String abiDirName = filePathAndName[1];
                String soFileName = filePathAndName[2];

                if (libDirName.equals(APK_LIB) && soFileName.startsWith(LIB_PREFIX) && soFileName.endsWith(LIB_SUFFIX)) {
                    if (abiDirName.equals(Build.CPU_ABI)) {
                        hasPrimaryAbi = true;
                    }else if(!abiDirName.equals(Build.CPU_ABI2) || hasPrimaryAbi) {
                        continue;
                    }
                    InputStream is = zipFile.getInputStream(entry);
                    // Libraries are flattened into the lib directory by file name, and copy closes
                    // the entry stream.
                    copy(is, new File(widget.getLibDir() + soFileName));
                }

            }
            zipFile.close();
        } catch (ZipException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Callers append file names directly to this path, relying on it ending with a separator.
     */
    private String getWidgetInstallDir() {
        return IOUtils.getPrivateFilesDir(mContext, "plugins");
    }

    private void makeOrClearInstallFolder() {
        IOUtils.createOrClearDir(getWidgetInstallDir());
    }


    /**
     * Closes both the input and output streams when done, even on failure. An existing output file
     * is truncated, because FileOutputStream opens without append.
     */
    private void copy(InputStream is, File outputFile) throws IOException {
        OutputStream os = null;
        try {
            outputFile.createNewFile();
            os = new BufferedOutputStream(new FileOutputStream(outputFile), 4096);
            byte[] b = new byte[4096];
            int len = 0;
            while ((len = is.read(b)) != -1) {
                os.write(b, 0, len);
            }
        } finally {
            IOUtils.closeStream(is);
            IOUtils.closeStream(os);
        }
    }

    // No timestamp suffix is applied; the name is returned unchanged.
    private String suffixFilenameWithTimeStamp(String filename) {
        return filename;
    }
}
