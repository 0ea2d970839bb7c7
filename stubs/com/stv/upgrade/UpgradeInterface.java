/*
 * Stand-in for the host's upgrader library, which no registry serves. It holds only the members
 * the framework calls; the host app hands its own implementation to WidgetManager.init.
 */
package com.stv.upgrade;

import java.util.List;

public interface UpgradeInterface {

    /**
     * @return paths of the widget apks already downloaded by the upgrader, or null when none
     */
    List<String> getDownloadedFiles();

    /** Called once the framework has installed the widgets, downloaded ones included. */
    void onUpgradeCompleted();
}
