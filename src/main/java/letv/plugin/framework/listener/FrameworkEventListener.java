/*
 * Callback that receives each FrameworkEvent the framework reports.
 */
package letv.plugin.framework.listener;

import letv.plugin.framework.event.FrameworkEvent;

public interface FrameworkEventListener {
    void onFrameworkEvent(FrameworkEvent event);
}
