package com.eldanix.desktop.sync;

import java.util.function.BooleanSupplier;

/**
 * Resolves the "remote server reachable?" flag from the local server state, the monitor's
 * probe result and an on-demand probe.
 */
public final class DesktopServerReachability {

    /**
     * Static helpers only; no instances.
     */
    private DesktopServerReachability() {
    }

    /**
     * Merge the signals into a single online/offline flag.
     *
     * @param localUp         whether the local Desktop server is up.
     * @param probedByMonitor the monitor's probe result: {@code true} = reachable, {@code false} =
     *                        unreachable, {@code null} = no probe result.
     * @param oneShotProbe    on-demand probe, consulted only when the monitor has no result.
     * @return {@code false} when the server is known to be unreachable; {@code true} when it is
     *         known to be reachable; {@code null} when unknown.
     */
    public static Boolean resolve(boolean localUp,
                                  Boolean probedByMonitor,
                                  BooleanSupplier oneShotProbe) {
        // A down local server gives false, and the monitor result and the probe are never
        // consulted.
        if (!localUp) {
            return Boolean.FALSE;
        }
        if (probedByMonitor != null) {
            // The monitor's result is trusted as is; no re-probe.
            return probedByMonitor;
        }
        // No monitor result yet: a successful one-shot probe means online, otherwise unknown.
        return oneShotProbe.getAsBoolean() ? Boolean.TRUE : null;
    }

    /**
     * Whether the server is known to be unreachable; an unknown ({@code null}) state does not count.
     */
    public static boolean isDefinitelyOffline(Boolean serverUp) {
        return Boolean.FALSE.equals(serverUp);
    }
}
