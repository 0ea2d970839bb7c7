package letv.plugin.framework.base;

import android.os.Bundle;

/**
 * Named by the widget's {@code widgetActivator} meta-data; started each time the widget starts.
 */
public interface WidgetActivator {

    /**
     * Start without extras; the example forwards it with Bundle.EMPTY.
     */
    void start(WidgetContext context) throws Exception;

    void start(WidgetContext context, Bundle extras) throws Exception;
}
