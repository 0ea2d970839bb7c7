package letv.plugin.framework.base;

import android.os.Bundle;

/**
 * Named by the widget's {@code LifecycleCallbackClass} meta-data; told of the widget's lifecycle.
 */
public interface LifecycleCallback {

    void onLoad();

    /**
     * Reached through WidgetImpl, which does nothing for a widget without a callback.
     */
    void onStart(Bundle extras);

    void onStop();

    void onUnload();
}
