/*
 * Tracks which widget ids are being installed so that two installs of the same id cannot run at
 * once. A caller claims an id with tryLock, which returns false while that id is held, and must
 * call unLock with the same id when the install ends. One read-write lock guards the shared list.
 */
package letv.plugin.framework.core;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import letv.plugin.framework.log.Logger;

public class WidgetInstallMonitor {

    private final Logger mLogger = new Logger(WidgetInstallMonitor.class.getSimpleName());
    private static class InstanceHolder {
        private static WidgetInstallMonitor instance = new WidgetInstallMonitor();
    }


    public static WidgetInstallMonitor getInstance() {
        return InstanceHolder.instance;
    }


    /**
     * Ids claimed by tryLock and not yet released; the list is only touched while the read or
     * write lock is held.
     */
    private final List<String> installingWidgets = new LinkedList<>();

    private final ReentrantReadWriteLock installLock;

    private WidgetInstallMonitor() {
        installLock = new ReentrantReadWriteLock();
    }

    /**
     * The read-lock check lets concurrent callers turn away a busy id cheaply. The check is
     * repeated under the write lock because another thread may add the same id between the two
     * locks.
     */
    public boolean tryLock(String installingId) {
        installLock.readLock().lock();
        try {
            mLogger.i("readLock>>>>>>"+installingId);
            if(isInstalling(installingId)) {
                return false;
            }
        } finally {
            installLock.readLock().unlock();
        }

        installLock.writeLock().lock();
        try {
            mLogger.i("writeLock>>>>>>" +installingId);
            if(isInstalling(installingId)) {
                return false;
            }
            installingWidgets.add(installingId);
        } finally {
            installLock.writeLock().unlock();
        }
        return true;
    }

    public void unLock(String installingId) {
        mLogger.i("安装结束，准备移除安装检测列表ID::>>" + installingId);
        installLock.writeLock().lock();
        try {
            installingWidgets.remove(installingId);
        } finally {
            installLock.writeLock().unlock();
        }
    }

    /**
     * A linear scan with equals; a null id is never reported as installing.
     */
    private boolean isInstalling(String installingId) {
        if(null!=installingId) {
            for(String id: installingWidgets) {
                if(installingId.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

}
