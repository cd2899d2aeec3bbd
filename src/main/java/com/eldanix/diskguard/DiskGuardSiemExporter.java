/*
 * Sends each new incident to one configured external endpoint and picks the transport from the URI
 * scheme: a UDP syslog datagram for udp or syslog, an HTTP POST for http or https. send builds the
 * payload, either a CEF line or a JSON object, then dispatches it; a blank endpoint turns export
 * off. Errors are logged and never reach the caller, and HTTP delivery is asynchronous, so send
 * returns before any response arrives.
 */
package com.eldanix.diskguard;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Optional UDP Syslog / HTTP exporter for external SIEM systems.
 */
@Slf4j
@Component
public class DiskGuardSiemExporter {

    /**
     * Used when the endpoint URI gives no port.
     */
    private static final int SYSLOG_DEFAULT_PORT = 514;

    private final ObjectMapper mapper;
    private final String endpoint;
    private final String format;
    private final String token;
    /**
     * One shared client; connecting is limited to 3 seconds, and each request adds its own
     * 5-second timeout.
     */
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(3)).build();

    public DiskGuardSiemExporter(ObjectMapper mapper,
                                 @Value("${layers.disk.guard.siem-url:}") String endpoint,
                                 @Value("${layers.disk.guard.siem-format:json}") String format,
                                 @Value("${layers.disk.guard.siem-token:}") String token) {
        this.mapper = mapper;
        // Null settings become empty or fall back to json; format is trimmed and lower-cased, so
        // CEF in any case selects CEF output.
        this.endpoint = endpoint == null ? "" : endpoint.trim();
        this.format = format == null ? "json" : format.trim().toLowerCase(Locale.ROOT);
        this.token = token == null ? "" : token.trim();
    }

    public void send(DiskGuardIncident incident) {
        if (endpoint.isBlank()) return;
        try {
            String payload = payload(incident);
            URI target = URI.create(endpoint);
            String scheme = target.getScheme() == null ? "" : target.getScheme().toLowerCase(Locale.ROOT);
            // Any other scheme, or none, only logs a warning; URI.create throws on a malformed
            // endpoint, and the catch below logs that.
            switch (scheme) {
                case "udp", "syslog" -> sendSyslog(target, payload);
                case "http", "https" -> sendHttp(target, payload);
                default -> log.warn("Disk Guard SIEM endpoint scheme is not supported: {}", scheme);
            }
        } catch (Exception error) {
            log.error("Could not export Disk Guard incident {}", incident.getId(), error);
        }
    }

    /**
     * Any format other than cef produces JSON. The CEF line is a fixed header followed by
     * key=value extensions, and only the source id passes through cef escaping.
     */
    String payload(DiskGuardIncident incident) throws Exception {
        if ("cef".equals(format)) {
            return "CEF:0|Layers|Disk Guard|1|mass_damage|Mass file damage|9"
                    + "|rt=" + incident.getDetectedAt().toEpochMilli()
                    + " suid=" + incident.getActorId()
                    + " src=" + cef(incident.getSourceId())
                    + " cnt=" + incident.getFileCount()
                    + " cs1Label=incident cs1=" + incident.getId()
                    + " cs2Label=workspace cs2=" + incident.getWorkspaceId()
                    + " cn1Label=suspicious cn1=" + incident.getSuspiciousCount()
                    + " act=" + (incident.isFrozen() ? "freeze" : "alert");
        }
        // The LinkedHashMap keeps the JSON keys in insertion order; a missing workspace is written
        // as null.
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("event", "disk_guard_alert");
        fields.put("incidentId", incident.getId().toString());
        fields.put("workspaceId", incident.getWorkspaceId() == null ? null : incident.getWorkspaceId().toString());
        fields.put("actorId", incident.getActorId().toString());
        fields.put("sourceId", incident.getSourceId());
        fields.put("files", incident.getFileCount());
        fields.put("suspicious", incident.getSuspiciousCount());
        fields.put("frozen", incident.isFrozen());
        fields.put("detectedAt", incident.getDetectedAt().toString());
        return mapper.writeValueAsString(fields);
    }

    private void sendSyslog(URI target, String payload) throws Exception {
        // The frame carries the sending time, while the detection time travels in the payload.
        String message = "<34>1 " + Instant.now() + " layers-api disk-guard - - - " + payload;
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        // getPort returns -1 when the URI has no port, which falls back to 514.
        int port = target.getPort() > 0 ? target.getPort() : SYSLOG_DEFAULT_PORT;
        // A fresh socket is opened for each message and closed after the one datagram; UDP gives
        // no delivery confirmation.
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(target.getHost()), port));
        }
    }

    private void sendHttp(URI target, String payload) {
        HttpRequest.Builder request = HttpRequest.newBuilder(target).timeout(Duration.ofSeconds(5))
                .header("Content-Type", "cef".equals(format) ? "text/plain" : "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(payload));
        // The bearer header is added only when a token is configured; the content type follows the
        // payload format.
        if (!token.isBlank()) request.header("Authorization", "Bearer " + token);
        // The response body is discarded; a transport error or any status of 300 or more is only
        // logged, and nothing waits for completion.
        http.sendAsync(request.build(), HttpResponse.BodyHandlers.discarding())
                .whenComplete((response, error) -> {
                    if (error != null) log.warn("Disk Guard SIEM export failed: {}", error.toString());
                    else if (response.statusCode() >= 300)
                        log.warn("Disk Guard SIEM export answered {}", response.statusCode());
                });
    }

    /**
     * Backslashes are doubled first, then equals signs are escaped, so the new escapes are not
     * escaped again; for example, a=b\c becomes a\=b\\c.
     */
    private static String cef(String value) {
        return value == null ? "" : value.replace("\\", "\\\\").replace("=", "\\=");
    }
}
