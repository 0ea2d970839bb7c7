/*
 * Static holder for the host's upgrader; getUpgrader returns null until init runs, and a later
 * init replaces the earlier one.
 */
package letv.plugin.framework.upgrade;

import com.stv.upgrade.UpgradeInterface;

/**
 * Holds the upgrader the host handed to WidgetManager.init.
 */
public final class UpgradeProvider {

    private static UpgradeInterface sUpgrader;

    private UpgradeProvider() {
    }

    public static void init(UpgradeInterface upgrader) {
        sUpgrader = upgrader;
    }

    public static UpgradeInterface getUpgrader() {
        return sUpgrader;
    }
}
