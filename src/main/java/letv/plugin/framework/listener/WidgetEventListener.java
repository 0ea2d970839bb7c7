/*
 * Callback for one widget's WidgetEvents, registered through Widget.addWidgetEventListener.
 */
package letv.plugin.framework.listener;

import letv.plugin.framework.event.WidgetEvent;

public interface WidgetEventListener {
    void onWidgetEvent(WidgetEvent event);
}
