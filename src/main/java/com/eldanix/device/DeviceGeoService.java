/*
 * Turns an IP address into a "city, country" string by calling an external HTTP geo service and
 * reading its JSON "city" and "country" fields. A lookup happens only when enrichment is enabled,
 * a geo URL is configured and the address passes the public-address guard; otherwise the result is
 * null. Results are cached per IP, and every failure is logged and turned into null rather than
 * thrown.
 */
package com.eldanix.device;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.config.ExternalConfig;
import com.eldanix.log.LoggingService;

import java.time.Duration;
import java.util.Locale;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

/** Resolves device location via the configured external geo service. */
@Service
public class DeviceGeoService {

    private final ExternalConfig externalConfig;
    private final LoggingService loggingService;

    /**
     * Defaults to false when the property is absent, so resolveLocation returns null until
     * enrichment is switched on.
     */
    @Value("${geo.enrich.enabled:false}")
    private boolean geoEnabled;

    private final RestTemplate rt = new RestTemplate();
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Holds at most about 50,000 IPs, each expiring seven days after it is written. A null result
     * from the loader is not stored, so a failed or empty lookup is retried on the next call.
     */
    private final Cache<String, String> locationCache = Caffeine.newBuilder()
            .maximumSize(50_000)
            .expireAfterWrite(Duration.ofDays(7))
            .build();

    public DeviceGeoService(ExternalConfig externalConfig, LoggingService loggingService) {
        this.externalConfig = externalConfig;
        this.loggingService = loggingService;
    }

    /** Resolve an IP to a "<city>, <country>" string. Returns null when unavailable or on any failure. */
    public String resolveLocation(String ip) {
        // Cheap local checks come first, so blank input, disabled enrichment, a missing URL or a
        // non-public address never touches the cache or the network.
        if (ip == null || ip.isBlank()) return null;
        if (!geoEnabled) return null;
        String geoUrl = externalConfig.getGeoUrl();
        if (geoUrl == null || geoUrl.isBlank()) return null;
        // Never call the geo service for loopback/private/link-local addresses.
        if (!isPublicIp(ip)) return null;
        try {
            // On a miss the cache runs callGeoToLocation for this IP and stores a non-null result;
            // a hit returns the stored string with no HTTP call.
            return locationCache.get(ip, this::callGeoToLocation);
        } catch (Exception e) {
            // Logging is wrapped so that a failing logger cannot escape either; the caller still
            // gets null.
            try { loggingService.logException(e); } catch (Exception ignored) {}
            return null;
        }
    }

    private String callGeoToLocation(String ip) {
        try {
            // The IP is passed as the {ip} URI-template variable, so RestTemplate expands it into
            // the query rather than the raw text being joined onto the URL.
            String geoJson = rt.getForObject(
                    externalConfig.getGeoUrl() + "?ip={ip}", String.class, ip);
            if (geoJson == null || geoJson.isBlank()) return null;
            JsonNode node = mapper.readTree(geoJson);
            String country = node.hasNonNull("country") ? node.get("country").asText(null) : null;
            String city = node.hasNonNull("city") ? node.get("city").asText(null) : null;
            country = normalizePart(country);
            city = normalizePart(city);
            // Example: city "Paris" and country "France" give "Paris, France"; only a country
            // gives "France"; only a city gives the city; neither gives null.
            if (city != null && country != null) return city + ", " + country;
            if (country != null) return country;
            return city;
        } catch (Exception e) {
            try { loggingService.logException(e); } catch (Exception ignored) {}
            return null;
        }
    }

    private static String normalizePart(String s) {
        if (s == null) return null;
        String v = s.trim();
        if (v.isEmpty()) return null;
        v = v.replaceAll("[\\p{Cntrl}]", "");
        if (v.isBlank()) return null;
        if (v.length() > 128) v = v.substring(0, 128);
        return v;
    }

    /**
     * Returns false for blank input and for loopback, link-local, private
     * (RFC1918), ULA and CGNAT addresses. Anything not recognised as such,
     * including input that is not a dotted IPv4 address, returns true.
     * Package-private for focused unit testing of the IP guard.
     */
    static boolean isPublicIp(String ip) {
        // Precondition: ip must be non-null, because trim would throw; resolveLocation checks for
        // null before calling.
        String s = ip.trim();
        if (s.isEmpty()) return false;
        if (s.contains(":")) {
            // IPv6
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.equals("::1") || lower.equals("0:0:0:0:0:0:0:1")) return false;  // loopback
            if (lower.startsWith("fe80:")) return false;                                // link-local
            if (lower.startsWith("fc") || lower.startsWith("fd")) return false;          // ULA fc00::/7
            return true;
        }
        String[] parts = s.split("\\.");
        // Example: "1.2.3" has three parts, so it counts as public and is looked up.
        if (parts.length != 4) return true; // not a dotted IPv4 address; not private-checked
        try {
            int firstOctet = Integer.parseInt(parts[0]);
            int secondOctet = Integer.parseInt(parts[1]);
            if (firstOctet == 10) return false;                          // 10.0.0.0/8
            if (firstOctet == 127) return false;                         // loopback 127.0.0.0/8
            if (firstOctet == 0) return false;                           // 0.0.0.0/8
            if (firstOctet == 169 && secondOctet == 254) return false;   // link-local
            if (firstOctet == 192 && secondOctet == 168) return false;   // 192.168.0.0/16
            if (firstOctet == 172 && secondOctet >= 16 && secondOctet <= 31) return false; // 172.16.0.0/12
            if (firstOctet == 100 && secondOctet >= 64 && secondOctet <= 127) return false;    // 100.64.0.0/10 CGNAT
            return true;
        } catch (Exception ignore) {
            return true;
        }
    }
}
