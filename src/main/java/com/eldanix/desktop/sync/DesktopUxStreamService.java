package com.eldanix.desktop.sync;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;
import org.springframework.web.servlet.mvc.method.annotation.SseEmitter;

@Slf4j
@Service
@Profile("desktop")
public class DesktopUxStreamService {

    /**
     * A timeout of 0 means the emitter never expires on its own. Clients leave only on completion,
     * error or a failed send.
     */
    private static final long NO_TIMEOUT = 0L;

    private final ObjectMapper objectMapper;
    private final long heartbeatMs;

    /**
     * Copy-on-write lets publishers iterate while emitter callbacks remove clients, without
     * ConcurrentModificationException.
     */
    private final CopyOnWriteArrayList<Client> clients = new CopyOnWriteArrayList<>();

    public DesktopUxStreamService(
            ObjectMapper objectMapper,
            @Value("${desktop.ux.stream.heartbeat-ms:15000}") long heartbeatMs
    ) {
        this.objectMapper = Objects.requireNonNull(objectMapper, "objectMapper");
        this.heartbeatMs = heartbeatMs;
    }

    public SseEmitter open(String serverUrl) {
        // Only trimmed; trailing slashes are kept. publishForServer matches clients only when
        // given the same form.
        String normalized = serverUrl == null ? "" : serverUrl.trim();
        SseEmitter emitter = new SseEmitter(NO_TIMEOUT);
        Client client = new Client(normalized, emitter);

        // Registered before "hello" is sent, so a failed first send removes the client like any
        // other.
        clients.add(client);
        emitter.onCompletion(() -> clients.remove(client));
        emitter.onTimeout(() -> {
            try {
                emitter.complete();
            } finally {
                clients.remove(client);
            }
        });
        emitter.onError(e -> clients.remove(client));

        sendSafe(client, "hello", Map.of("at", Instant.now().toString(), "serverUrl", normalized));
        return emitter;
    }

    public void publishForServer(String serverUrl, String event, Object data) {
        String normalized = serverUrl == null ? "" : serverUrl.trim();
        for (Client c : clients) {
            if (!Objects.equals(c.serverUrl, normalized)) continue;
            sendSafe(c, event, data);
        }
    }

    public void publish(String event, Object data) {
        for (Client c : clients) {
            sendSafe(c, event, data);
        }
    }

    /**
     * Reads the same property as heartbeatMs. The delay counts from the end of the previous run.
     */
    @Scheduled(fixedDelayString = "${desktop.ux.stream.heartbeat-ms:15000}")
    public void heartbeat() {
        if (clients.isEmpty()) return;
        publish("heartbeat", Map.of("at", Instant.now().toString()));
    }

    private void sendSafe(Client client, String event, Object data) {
        try {
            // Null data is sent as "{}".
            String json = data == null ? "{}" : objectMapper.writeValueAsString(data);
            client.emitter.send(SseEmitter.event().name(event).data(json));
        } catch (JsonProcessingException e) {
            // Serialization errors leave the client registered.
            log.debug("[ux-stream] send failed event={} serverUrl={} err={}", event, client.serverUrl, e.toString());
        } catch (IOException e) {
            // The client is gone: drop it and close its emitter.
            clients.remove(client);
            try {
                client.emitter.complete();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            // Other failures, such as serialization errors, leave the client registered.
            log.debug("[ux-stream] send failed event={} serverUrl={} err={}", event, client.serverUrl, e.toString());
        }
    }

    private record Client(String serverUrl, SseEmitter emitter) {}
}
