package com.eldanix.util;

import jakarta.servlet.http.HttpServletRequest;

import java.net.InetAddress;

/**
 * The client's address: the last {@code X-Forwarded-For} entry, appended by the reverse proxy, then
 * {@code X-Real-IP}, then the socket's remote address.
 */
public final class ClientIpResolver {

    private ClientIpResolver() {
    }

    public static String resolve(HttpServletRequest request) {
        if (request == null) return null;
        String xff = request.getHeader("X-Forwarded-For");
        if (xff != null && !xff.isBlank()) {
            String last = xff.substring(xff.lastIndexOf(',') + 1).trim();
            if (!last.isEmpty() && !"unknown".equalsIgnoreCase(last)) return last;
        }
        String real = request.getHeader("X-Real-IP");
        if (real != null && !real.isBlank() && !"unknown".equalsIgnoreCase(real.trim())) {
            return real.trim();
        }
        return request.getRemoteAddr();
    }

    /** Whether {@code ip} lies in one of the comma-separated CIDR blocks or single addresses. */
    public static boolean inCidrs(String ip, String cidrs) {
        if (ip == null || ip.isBlank() || cidrs == null) return false;
        byte[] addr = parse(ip.trim());
        if (addr == null) return false;
        for (String raw : cidrs.split(",")) {
            String cidr = raw.trim();
            if (cidr.isEmpty()) continue;
            int slash = cidr.indexOf('/');
            byte[] net = parse(slash < 0 ? cidr : cidr.substring(0, slash));
            if (net == null || net.length != addr.length) continue;
            int bits;
            try {
                bits = slash < 0 ? net.length * 8 : Integer.parseInt(cidr.substring(slash + 1).trim());
            } catch (NumberFormatException e) {
                continue;
            }
            if (bits < 0 || bits > net.length * 8) continue;
            if (matches(addr, net, bits)) return true;
        }
        return false;
    }

    private static boolean matches(byte[] addr, byte[] net, int bits) {
        int full = bits / 8;
        for (int i = 0; i < full; i++) {
            if (addr[i] != net[i]) return false;
        }
        int rest = bits % 8;
        if (rest == 0) return true;
        int mask = (0xFF << (8 - rest)) & 0xFF;
        return (addr[full] & mask) == (net[full] & mask);
    }

    /** Parses a literal address only (no name lookups). */
    private static byte[] parse(String ip) {
        if (ip.isEmpty()) return null;
        if (ip.startsWith("[") && ip.endsWith("]")) ip = ip.substring(1, ip.length() - 1);
        boolean v4 = ip.matches("\\d{1,3}(\\.\\d{1,3}){3}");
        if (!v4 && !(ip.indexOf(':') >= 0 && ip.matches("[0-9A-Fa-f:.%a-zA-Z0-9]+"))) return null;
        try {
            return InetAddress.getByName(ip).getAddress();
        } catch (Exception e) {
            return null;
        }
    }
}
