/*
 * Enriches stored form submissions with geolocation looked up from the client IP, in the
 * background. enqueue normalizes the address, drops non-public ones and keeps at most one pending
 * IP per submission in a concurrent map. A scheduled run drains up to 40 entries, resolves each IP
 * with an HTTP GET to the configured geo URL, caches the answer per IP, and writes the raw
 * response plus any country and city fields onto the submission record. Lookups that fail are not
 * cached and go back into the queue for a later run.
 */
package com.eldanix.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.eldanix.config.ExternalConfig;
import com.eldanix.log.LoggingService;
import com.eldanix.metrics.db.DbBackgroundSqlRouteContext;
import com.eldanix.repository.FormDataRepository;

import jakarta.transaction.Transactional;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
@RequiredArgsConstructor
@ConditionalOnProperty(name = "geo.enrich.enabled", havingValue = "true")
public class GeoEnrichService {

    private final FormDataRepository repo;
    private final ExternalConfig externalConfig;
    private final LoggingService loggingService;
    /**
     * Submission id to normalized IP; because enqueue uses putIfAbsent, a second call for a queued
     * submission keeps the first IP.
     */
    private final ConcurrentHashMap<UUID, String> pending = new ConcurrentHashMap<>();
    /**
     * IP to raw geo response; nothing here removes entries, so once a lookup for an IP succeeds it
     * is reused by every later submission from that IP.
     */
    private final ConcurrentHashMap<String, String> geoCache = new ConcurrentHashMap<>();
    private final RestTemplate rt = new RestTemplate();
    private final ObjectMapper mapper = new ObjectMapper();

    /** Добавляет заявку в очередь на обогащение геоданными */
    public void enqueue(UUID submissionId, String ip) {
        if (submissionId == null) return;
        if (ip == null || ip.isBlank()) return;

        String normalizedIp = normalizeIp(ip);
        if (normalizedIp == null) return;

        // Локальные и служебные диапазоны во внешний сервис не отправляем.
        if (!isPublicIp(normalizedIp)) return;

        pending.putIfAbsent(submissionId, normalizedIp);
    }

    /** С паузой 10 секунд между запусками обрабатывает пачку заявок */
    @Scheduled(fixedDelay = 10_000)
    @Transactional
    public void process() {
        try (var ignored = DbBackgroundSqlRouteContext.open(DbBackgroundSqlRouteContext.routeGroupForJob("geo-enrich"))) {
            // At most 40 submissions per run; the rest wait for the next run, which starts 10
            // seconds after this one ends.
            int batchSize = 40;
            List<Map.Entry<UUID, String>> batch = new ArrayList<>(batchSize);

            // забрать до 40 первых
            Iterator<Map.Entry<UUID, String>> it = pending.entrySet().iterator();
            while (it.hasNext() && batch.size() < batchSize) {
                batch.add(it.next());
                // Entries leave the map as they are taken, so a new enqueue for the same id during
                // this run starts a fresh entry.
                it.remove();
            }

            for (var e : batch) {
                UUID submissionId = e.getKey();
                String ip = e.getValue();

                // Repeats the enqueue filter; an entry that fails it is dropped from the queue for
                // good.
                if (!isPublicIp(ip)) continue;

                // кэш IP → geo
                String geo = geoCache.computeIfAbsent(ip, this::callGeo);
                // computeIfAbsent records nothing when callGeo returns null, so a failed IP is
                // asked again on the next try instead of being cached as a failure.
                if (geo == null) {
                    // если не получилось — вернуть в очередь
                    pending.putIfAbsent(submissionId, ip);
                    continue;
                }

                // A submission that no longer exists is skipped silently; its entry has already
                // left the queue.
                repo.findById(submissionId).ifPresent(fd -> {
                    fd.setGeo(geo);
                    try {
                        // The raw response is stored even if it is not JSON; a parse error is
                        // swallowed and leaves country and city as they were.
                        JsonNode n = mapper.readTree(geo);
                        if (n.hasNonNull("country")) fd.setCountry(n.get("country").asText());
                        if (n.hasNonNull("city"))    fd.setCity(n.get("city").asText());
                    } catch (Exception ignore) { }
                    fd.setUpdatedAt(new Date());
                    repo.save(fd);
                });
            }
        }
    }

    /** Вызов внешнего сервиса геолокации */
    private String callGeo(String ip) {
        try {
            // The IP is passed as a URI variable, so RestTemplate expands and encodes it into the
            // ip query parameter.
            return rt.getForObject(
                    externalConfig.getGeoUrl() + "?ip={ip}",
                    String.class, ip
            );
        } catch (Exception ex) {
            // Any failure, including one while logging it, ends as null, which process treats as a
            // reason to retry later.
            try { loggingService.logException(ex); } catch (Exception ignore) {}
            return null;
        }
    }

    private String normalizeIp(String raw) {
        // X-Forwarded-For может содержать несколько адресов: "client, proxy1, proxy2"
        // Берём первый (он ближе к клиенту).
        String s = raw.trim();
        if (s.isEmpty()) return null;

        int comma = s.indexOf(',');
        if (comma >= 0) {
            s = s.substring(0, comma).trim();
        }

        // The literal "unknown", in any case, counts as no address.
        if (s.equalsIgnoreCase("unknown")) return null;

        // IPv6 в скобках: [2001:db8::1]:1234
        if (s.startsWith("[") && s.contains("]")) {
            int end = s.indexOf(']');
            String inside = s.substring(1, end).trim();
            // Brackets without content, such as "[]", give null.
            return inside.isEmpty() ? null : inside;
        }

        // IPv4:port (или host:port). Для IPv6 без [] двоеточий > 1 — не режем.
        int colon = s.indexOf(':');
        int lastColon = s.lastIndexOf(':');
        // Equal first and last index means exactly one colon, and colon > 0 excludes a leading
        // one; e.g. "host:80" gives "host", while ":80" is returned unchanged.
        if (colon == lastColon && colon > 0) {
            String host = s.substring(0, colon).trim();
            return host.isEmpty() ? null : host;
        }

        return s;
    }

    /**
     * Returns false for the loopback, link-local, unique-local, private, zero-network and
     * shared-address ranges below; anything it cannot classify is treated as public.
     */
    private static boolean isPublicIp(String ip) {
        String s = ip.trim();
        if (s.isEmpty()) return false;

        // IPv6
        if (s.contains(":")) {
            // loopback
            String lower = s.toLowerCase(Locale.ROOT);
            if (lower.equals("::1") || lower.equals("0:0:0:0:0:0:0:1")) return false;
            // link-local fe80::/10 (приблизительно)
            if (lower.startsWith("fe80:")) return false;
            // ULA fc00::/7 (fc..., fd...)
            if (lower.startsWith("fc") || lower.startsWith("fd")) return false;
            // остальное считаем публичным
            return true;
        }

        // IPv4
        String[] parts = s.split("\\.");
        if (parts.length != 4) return true; // не похоже на IP — пусть дальше решит внешний сервис
        try {
            int a = Integer.parseInt(parts[0]);
            int b = Integer.parseInt(parts[1]);

            // 10.0.0.0/8
            if (a == 10) return false;
            // 127.0.0.0/8
            if (a == 127) return false;
            // 0.0.0.0/8
            if (a == 0) return false;
            // 169.254.0.0/16 (link-local)
            if (a == 169 && b == 254) return false;
            // 192.168.0.0/16
            if (a == 192 && b == 168) return false;
            // 172.16.0.0/12
            if (a == 172 && b >= 16 && b <= 31) return false;
            // 100.64.0.0/10 (CGNAT)
            if (a == 100 && b >= 64 && b <= 127) return false;

            return true;
        } catch (Exception ignore) {
            return true;
        }
    }
}
