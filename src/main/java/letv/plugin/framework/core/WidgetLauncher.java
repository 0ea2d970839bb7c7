/*
 * Drives a loaded widget through start and stop on the UI thread, using the integer states 15, 20
 * and 25 held by WidgetImpl. doAsyncLaunch first has a WidgetLoader load the widget in the
 * background. Then, like doStart, it moves the widget to 20, creates its Application on a first
 * start, instantiates its activator and finishes in launchSuccess at 25. doStop takes a widget
 * from 25 back to 15. Outcomes go to the optional WidgetLaunchListener, and the synchronous
 * methods also return a code.
 */
package letv.plugin.framework.core;

import android.app.ActivityThread;
import android.app.Application;
import android.app.Instrumentation;
import android.app.LoadedApk;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.lang.reflect.Field;

import letv.plugin.framework.base.Widget;
import letv.plugin.framework.base.WidgetActivator;
import letv.plugin.framework.base.WidgetContext;
import letv.plugin.framework.log.Logger;
import letv.plugin.framework.utils.StringUtils;
import letv.plugin.framework.utils.ThreadUtils;

final class WidgetLauncher {

    private final Logger mLogger = new Logger("WidgetLauncher");
    /**
     * May stay null when the no-argument constructor is used; outcomes are then only logged.
     */
    private WidgetLaunchListener launchListener;

    public WidgetLauncher(WidgetLaunchListener launchListener) {
        this.launchListener = launchListener;
    }

    public WidgetLauncher() {
    }

    /**
     * Runs only on the UI thread and only from state 25, and calls widgetOnStop before dropping
     * back to 15. Returns 32 on success, -1 off the UI thread and -2 from any other state, leaving
     * the state untouched in both failure cases.
     */
    int doStop(@NonNull WidgetImpl widget) {
        if(ThreadUtils.isNotUIThread()) {
            mLogger.i("在非UI线程做stop操作，id:" + widget.getWidgetId());
            return -1;
        }

        int state = widget.getState();
        if(state != 25) {
            mLogger.i("插件状态不是ACTIVE，无法stop，当前状态:" + widget.getState() + "，id：" + widget.getWidgetId());
            return -2;
        }

        widget.widgetOnStop();
        widget.setState(15);
        return 32;
    }

    /**
     * Synchronous start, allowed only from state 15. Example: a loaded widget on its first start
     * goes 15 → 20, gets its Application created, reaches 25 in launchSuccess and returns 12. If
     * application creation fails it goes back to 15 and returns 515.
     */
    int doStart(@NonNull WidgetImpl widget, Bundle args) {
        if(ThreadUtils.isNotUIThread()) {
            mLogger.e("在非UI线程启动，插件id:" + widget.getWidgetId());
            return -1;
        }

        int state = widget.getState();
        if(state != 15) {
            mLogger.i("插件状态不是LOADED，无法start，当前状态:" + widget.getState() + "，id：" + widget.getWidgetId());
            return -2;
        }

        // State 20 is set before application creation, so the widget is already marked as starting
        // while onCreate runs; every exit below moves it on to 15 or 25.
        widget.setState(20);
        WidgetContext widgetContext = widget.getWidgetContext();

        if(widget.isFirstStart()) {
            boolean ret = createWidgetApplication(widgetContext);
            if(!ret) {
                widget.setState(15);
                return 515;
            }
        }
        // Activator errors are swallowed inside startWidgetActivator, so the start still succeeds
        // when the activator class is missing or throws.
        startWidgetActivator(widgetContext, widget, args);
        launchSuccess(widget, args);
        return 12;
    }

    /**
     * The result reaches the caller only through launchListener, never as a return value. A widget
     * that is not yet loaded is loaded on a pool thread, and the callbacks below then do the
     * actual start.
     */
    void doAsyncLaunch(Context hostContext, Widget widget, Bundle args) {
        mLogger.i("Ready for widget launch: widgetId = " + widget.getWidgetId());
        WidgetLoader widgetLoader = new WidgetLoader((WidgetImpl) widget);
        widgetLoader.doAsyncLoad(hostContext, new WidgetLoader.WidgetLoadListener() {
            @Override
            public void onLoadSuccess(WidgetImpl widget, WidgetContext widgetContext) {
                // A widget already at 25 is not started twice: the listener gets 516 and the state
                // is left as it is.
                if (widget.getState() == 25) {
                    mLogger.i("The widget is already active!! id=" + widget.getWidgetId());
                    launchFailure(widget, 516);
                    return;
                }
                mLogger.i("The widget load success! id=" + widget.getWidgetId() + " state=" + widget.getState());
                widget.setState(20);
                if (widget.isFirstStart()) {
                    boolean ret = createWidgetApplication(widgetContext);
                    if (!ret) {
                        mLogger.i("Widget application create failure! id: " + widget.getWidgetId());
                        // Falling back to 15 lets a later attempt pass the state-15 check in
                        // doStart again.
                        widget.setState(15);
                        launchFailure(widget, 515);
                        return;
                    } else {
                        mLogger.d("Widget application create success id: " + widget.getWidgetId());
                    }
                }
                startWidgetActivator(widgetContext, widget, args);
                launchSuccess(widget, args);
            }

            @Override
            public void onLoadFailure(WidgetImpl widget, int errorReason) {
                mLogger.i("The widget load failure! id: " + widget.getWidgetId() + " errorReason:" + " " + errorReason);
                // errorReason is forwarded unchanged from WidgetLoader, for example -2 when a load
                // is already running or 4098 when building the widget context failed.
                launchFailure(widget, errorReason);
            }
        });
    }


    /**
     * Hooks the widget application into the widget context and calls application.onCreate().
     * Meant to be called on the first start of a widget.
     */
    boolean createWidgetApplication(WidgetContext context) {
        boolean success = true;
        // This must be an android.app.ContextImpl, since mPackageInfo is read from it
        // reflectively. Any other object makes Field.get throw IllegalArgumentException, which the
        // RuntimeException catch turns into false.
        Context baseContext = context.getNestedAppContext();

        try {
            //1. call the ContextImpl.mPackageInfo.makeApplication for apk
            Class<?> contextImplClass = Class.forName("android.app.ContextImpl");

            Field packageInfoField = contextImplClass.getDeclaredField("mPackageInfo");
            packageInfoField.setAccessible(true);
            LoadedApk loadedWidgetApk = (LoadedApk) packageInfoField.get(baseContext);
            // Passing a null Instrumentation keeps LoadedApk from calling onCreate itself.
            // onCreate therefore runs only in step 3, after mBase points at the widget context.
            Application application = loadedWidgetApk.makeApplication(
                    false, null);

            //2. set the ContextWrapper.mBase for application
            Class<?> contextWrapperClass = Class.forName("android.content.ContextWrapper");

            Field mBaseField = contextWrapperClass.getDeclaredField("mBase");
            mBaseField.setAccessible(true);
            // The Application's base becomes the WidgetContext itself, so calls the Application
            // makes through ContextWrapper go to the widget context and not to the context
            // makeApplication attached.
            mBaseField.set(application, context);

            //3. call the mInstrument.callApplicationOnCreate for application
            callApplicationOnCreate(application);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            success = false;
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
            success = false;
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            success = false;
        } catch (RuntimeException e) {
            // This also catches the RuntimeException that callApplicationOnCreate throws when
            // onCreate fails, so the caller only sees false.
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    /**
     * When the current ActivityThread has no Instrumentation, onCreate is skipped without any
     * error. An exception from onCreate is rethrown wrapped unless Instrumentation.onException
     * reports that it handled it.
     */
    private void callApplicationOnCreate(Application application) {
        // call application.onCreate
        Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
        if (instrumentation != null) {
            try {
                instrumentation.callApplicationOnCreate(application);
            } catch (Exception e) {
                if (!instrumentation.onException(application, e)) {
                    throw new RuntimeException(
                            "Unable to create application " + application.getClass().getName()
                                    + ": " + e.toString(), e);
                }
            }
        }
    }

    /**
     * The activator class is loaded through the widget's own class loader and needs an accessible
     * no-argument constructor. Nothing happens when the widget declares no activator, and any
     * exception, including one thrown by start, is only printed.
     */
    private void startWidgetActivator(WidgetContext widgetContext, Widget widget, Bundle args) {
        //说明书，帮扶类
        String widgetActivator = widget.getWidgetActivator();
        if (!StringUtils.equalsNull(widgetActivator)) {
            try {
                Class<?> clazz = widgetContext.getClassLoader().loadClass(widgetActivator);
                WidgetActivator actor = (WidgetActivator) clazz.newInstance();
                // A null Bundle selects the one-argument start overload.
                if (args == null) {
                    actor.start(widgetContext);
                } else {
                    actor.start(widgetContext, args);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * State 25 is set before widgetOnStart and the listener run, so both already see the widget as
     * started.
     */
    private void launchSuccess(WidgetImpl widget, Bundle args) {
        mLogger.i("Success launch: widgetId = " + widget.getWidgetId());
        widget.setState(25);
        widget.widgetOnStart(args);
        if (launchListener != null) {
            launchListener.onLaunchSuccess(widget);
        }
    }

    /**
     * Leaves the state unchanged; callers set any fallback state before calling this.
     */
    private void launchFailure(WidgetImpl widget, int errorReason) {
        mLogger.i("Failure launch: widgetId = " + widget.getWidgetId() + " state:" + widget.getState());
        if (launchListener != null) {
            launchListener.onLaunchFailure(widget, errorReason);
        }
    }


    /**
     * Receives launch outcomes. doStart also triggers onLaunchSuccess through launchSuccess, while
     * doStop notifies nothing.
     */
    public interface WidgetLaunchListener {
        void onLaunchSuccess(WidgetImpl widget);

        void onLaunchFailure(WidgetImpl widget, int errorReason);
    }
}
