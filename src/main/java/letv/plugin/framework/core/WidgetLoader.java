/*
 * Turns a parsed widget into a loaded one by building its WidgetContext and reading its manifest,
 * and can undo that again. doAsyncLoad builds the context on AsyncTask's thread pool and finishes
 * on the UI thread, where it attaches the context, sets state 15, creates the lifecycle callback
 * and notifies the listener. doLoad does the same build synchronously. Both set state 10 while
 * building and fall back to 5 on failure. doUnload takes a widget at 15 back to 5 and clears what
 * loading attached.
 */
package letv.plugin.framework.core;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.io.File;

import letv.plugin.framework.base.LifecycleCallback;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.core.manifest.ManifestParser;
import letv.plugin.framework.core.manifest.WidgetLightManifest;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.utils.ThreadUtils;

final class WidgetLoader {

    private static final Logger mLogger = new Logger("WidgetLoader");
    private final WidgetImpl mWidget;

    public WidgetLoader(@NonNull WidgetImpl widget) {
        this.mWidget = widget;
    }

    /**
     * Checks run in this order. Off the UI thread the load fails with -1, and at state 10 (a load
     * already running) it fails with -2. An already loaded widget succeeds at once with its
     * existing context, on the calling thread. Only otherwise is a task started.
     */
    public void doAsyncLoad(@NonNull Context hostContext, WidgetLoadListener loadListener) {
        if(ThreadUtils.isNotUIThread()) {
            mLogger.i("在非UI线程做load操作，id:" + mWidget.getWidgetId());
            if(loadListener != null) {
                loadListener.onLoadFailure(mWidget, -1);
            }
            return;
        }

        if(mWidget.getState() == 10) {
            if(loadListener != null) {
                loadListener.onLoadFailure(mWidget, -2);
            }
            return;
        }

        if (mWidget.isLoaded()){
            if (loadListener != null) {
                loadListener.onLoadSuccess(mWidget, mWidget.getWidgetContext());
            }
        }else {
            // The task's constructor sets state 10 on this thread right away, so a second call
            // made before the background work ends is rejected by the state check above.
            new LoadAsyncTask(mWidget, hostContext, loadListener)
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

    }

    /**
     * Blocking variant with no thread check and no listener; it does nothing for an already loaded
     * widget. Unlike the async path, it neither creates the lifecycle callback nor calls
     * widgetOnLoad.
     */
    public void doLoad(@NonNull Context hostContext) {
        if(mWidget.isLoaded()) {
            return;
        }

        mWidget.setState(10);
        WidgetContext widgetContext = loadWidget(mWidget, hostContext);

        // A null context means the build failed, so the widget goes back to 5 and is given a null
        // context.
        mWidget.setState(widgetContext == null ? 5 : 15);
        mWidget.setWidgetContext(widgetContext);
    }

    /**
     * Only a widget at 15 can be unloaded, so a started widget must be stopped first. Returns 42
     * on success, -1 off the UI thread and -2 from any other state.
     */
    public int doUnload() {
        if(ThreadUtils.isNotUIThread()) {
            mLogger.i("在非UI线程做unload操作，id:" + mWidget.getWidgetId());
            return -1;
        }

        int state = mWidget.getState();
        if(state != 15) {
            mLogger.i("插件状态不是LOADED，无法unload，当前状态:" + mWidget.getState() + "，id：" + mWidget.getWidgetId());
            return -2;
        }

        mWidget.widgetOnUnload();
        mWidget.setWidgetContext(null);
        mWidget.setLightManifest(null);
        // Marking the widget as first-start again makes the next launch create its Application
        // anew.
        mWidget.setToFirstStart();

        //插件状态重置为安装状态
        mWidget.setState(5);
        return 42;
    }

    public interface WidgetLoadListener {
        void onLoadSuccess(WidgetImpl widget, WidgetContext widgetContext);

        void onLoadFailure(WidgetImpl widget, int errorReason);
    }


    /**
     * Carries out one load. The constructor runs on the caller's thread, doInBackground builds the
     * context on a pool thread, and onPostExecute applies the result on the UI thread.
     */
    class LoadAsyncTask extends AsyncTask<Void, Void, Boolean> {

        private final WidgetImpl widget;
        private final Context hostContext;

        private final WidgetLoadListener loadListener;
        private WidgetContext widgetContext;

        public LoadAsyncTask(WidgetImpl widget, Context hostContext, WidgetLoadListener loadListener) {
            this.widget = widget;
            this.hostContext = hostContext;
            this.loadListener = loadListener;
            mLogger.i("Ready for mWidget load: widgetId = " + widget.getWidgetId());
            this.widget.setState(10);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Kept in the field so onPostExecute can attach it; null means the build failed.
            widgetContext = loadWidget(widget, hostContext);
            return widgetContext != null;
        }


        @Override
        protected void onPostExecute(Boolean success) {
            mLogger.i("finished load: widgetId = " + widget.getWidgetId() + " success?>>>" + success);
            if (success) {
                // The context is attached before createLifeCallback because the callback class is
                // loaded through this context's class loader. widgetOnLoad is called after the
                // callback has been set.
                widget.setWidgetContext(widgetContext);
                widget.setState(15);
                createLifeCallback(widget);
                widget.widgetOnLoad();

                if (loadListener != null) {
                    loadListener.onLoadSuccess(widget, widgetContext);
                }
            } else {
                //如果在LOADING状态失败了，变回INSTALLED状态
                widget.setState(5);

                if (loadListener != null) {
                    // Every background failure is reported with the single code 4098.
                    loadListener.onLoadFailure(widget, 4098);
                }
            }
        }

        /**
         * Does nothing when a callback is already set or no class name was declared. Load,
         * construction and cast failures are printed and leave the widget without a callback.
         */
        private void createLifeCallback(WidgetImpl widget) {
            if (!widget.hasLifecycleCallback()) {
                //生命周期回调类
                String classValue = widget.getCallbackClassName();
                if (!TextUtils.isEmpty(classValue)) {
                    try {
                        Class<?> clazz = widgetContext.getClassLoader().loadClass(classValue);
                        LifecycleCallback call = (LifecycleCallback) clazz.newInstance();

                        widget.setLifecycleCallback(call);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    } catch (InstantiationException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (ClassCastException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Returns null only when WidgetContextMaker gives no context. The manifest is parsed only when
     * the widget has none yet, so a repeated load reuses it unless doUnload cleared it.
     */
    @Nullable
    private WidgetContext loadWidget(WidgetImpl widget, Context hostContext) {
        WidgetContext widgetContext = WidgetContextMaker.makeWidgetContext(widget, hostContext);
        if (widgetContext == null) {
            mLogger.i("makeWidgetContext retrun null!!! on [loadWidget]");
            return null;
        }
        //解析Manifest，拿到这个插件的信息
        parseWidgetManifest(widget, widgetContext);
        return widgetContext;
    }


    //删除旧的 dex files
    private void deleteOldDexFiles(String[] oldFiles, String[] newFiles, String opDir) {
        // Nothing is deleted when either list is null or the directory is empty-valued, nor unless
        // the new list is longer than the old one. In that case each old name that is a regular
        // file under opDir is deleted, and a failed delete is only logged.
        if (null == oldFiles || null == newFiles || TextUtils.isEmpty(opDir)) {
            return;
        }

        int oldSize = oldFiles.length;
        int newSize = newFiles.length;

        if (newSize > oldSize) {
            for (String file : oldFiles) {
                File fullPathFile = new File(opDir, file);
                if (fullPathFile.exists() && fullPathFile.isFile()) {
                    if (fullPathFile.delete()) {
                        mLogger.d("success to delete dex file: " + fullPathFile.getAbsolutePath());
                    } else {
                        mLogger.w("failed to delete dex file: " + fullPathFile.getAbsolutePath());
                    }
                }
            }
        }
    }


    private void parseWidgetManifest(WidgetImpl widget, WidgetContext widgetContext) {
        if (!widget.hasLightManifest()) {
            WidgetLightManifest manifest = ManifestParser.parse(widgetContext);
            widget.setLightManifest(manifest);
        }
    }


}
