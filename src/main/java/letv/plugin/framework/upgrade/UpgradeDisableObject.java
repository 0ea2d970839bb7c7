package letv.plugin.framework.upgrade;

import com.stv.upgrade.UpgradeInterface;

import java.util.List;

/**
 * The upgrader used when the host gives none: nothing downloaded, nothing to do on completion.
 */
public class UpgradeDisableObject implements UpgradeInterface {

    @Override
    public List<String> getDownloadedFiles() {
        // Null, not an empty list, means no downloaded files.
        return null;
    }

    @Override
    public void onUpgradeCompleted() {
    }
}
