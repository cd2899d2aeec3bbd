package com.eldanix.desktop.update;

/**
 * Desktop-only notification hook for update availability.
 */
public interface DesktopUpdateNotifier {
    /**
     * Return true only when shown; false leaves the cooldown unstarted.
     */
    boolean notifyUpdateAvailable(DesktopUpdateStatusDTO status);
}
