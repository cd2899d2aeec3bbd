package com.eldanix.util;

import jakarta.servlet.http.HttpServletRequest;

/**
 * Определяет «внутренний» трафик: запросы с IP, лежащих в подсетях
 * из {@code layers.analytics.internal-ips} (env LAYERS_ANALYTICS_INTERNAL_IPS).
 * Формат — список CIDR/одиночных IP через запятую.
 */
public final class InternalTraffic {

    /** Системное свойство со списком внутренних подсетей. */
    public static final String PROPERTY = "layers.analytics.internal-ips";

    /** Переменная окружения со списком внутренних подсетей. */
    public static final String ENV = "LAYERS_ANALYTICS_INTERNAL_IPS";

    /**
     * Used when neither the system property nor the environment variable is set.
     */
    static final String DEFAULT = "203.0.113.34/32";

    private InternalTraffic() {
    }

    public static boolean isInternal(HttpServletRequest request) {
        if (request == null) {
            return false;
        }
        // A null request is never internal.
        return isInternal(ClientIpResolver.resolve(request), configured());
    }

    public static boolean isInternalIp(String ip) {
        return isInternal(ip, configured());
    }

    static boolean isInternal(String ip, String cidrs) {
        // A blank list means no address is internal. Only the package-private overload can reach
        // this, because configured() never returns blank.
        if (cidrs == null || cidrs.isBlank()) {
            return false;
        }
        return ClientIpResolver.inCidrs(ip, cidrs);
    }

    private static String configured() {
        // The system property wins over the environment variable. Blank values count as unset.
        String v = System.getProperty(PROPERTY);
        if (v == null || v.isBlank()) {
            v = System.getenv(ENV);
        }
        return (v == null || v.isBlank()) ? DEFAULT : v;
    }
}
