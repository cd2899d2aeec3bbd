/*
 * Serves the four Attention action endpoints by calling the server client directly and returning
 * the outcome as a result object with a status string. Every route goes through apply, which
 * validates the id and checks for the client bean; on a retryable failure it hands the action to
 * the outbox instead of failing. Because enqueue also tries an immediate flush, an action reported
 * as QUEUED may already be delivered when the response returns.
 */
package com.eldanix.desktop.sync.attention;

import java.time.Instant;
import java.util.UUID;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Profile;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Desktop-side endpoint for Attention actions.
 *
 * <p>It proxies the action to the server via the snapshot client; retryable failures are
 * queued in the outbox.</p>
 */
@Slf4j
@RestController
@Profile("desktop")
@RequestMapping("/desktop/ux/attention")
@RequiredArgsConstructor
public class DesktopUxAttentionController {

    private final ObjectProvider<DesktopServerAttentionSnapshotClient> clientProvider;
    private final DesktopUxAttentionActionsOutbox outbox;

    /**
     * serverUrl is a required query parameter, and the id in the path must parse as a UUID.
     */
    @PostMapping("/{id}/ack")
    public DesktopUxAttentionActionResultDTO ack(@RequestParam("serverUrl") String serverUrl,
                                                @PathVariable("id") String id) {
        return apply(serverUrl, id, "ack");
    }

    @PostMapping("/{id}/resolve")
    public DesktopUxAttentionActionResultDTO resolve(@RequestParam("serverUrl") String serverUrl,
                                                   @PathVariable("id") String id) {
        return apply(serverUrl, id, "resolve");
    }

    @PostMapping("/{id}/dismiss")
    public DesktopUxAttentionActionResultDTO dismiss(@RequestParam("serverUrl") String serverUrl,
                                                   @PathVariable("id") String id) {
        return apply(serverUrl, id, "dismiss");
    }

    @PostMapping("/{id}/snooze")
    public DesktopUxAttentionActionResultDTO snooze(@RequestParam("serverUrl") String serverUrl,
                                                  @PathVariable("id") String id) {
        return apply(serverUrl, id, "snooze");
    }

    /**
     * Client failures never propagate: every outcome maps to OK, BAD_ID, NO_CLIENT, BAD_ACTION,
     * ERROR or QUEUED.
     */
    private DesktopUxAttentionActionResultDTO apply(String serverUrl, String rawId, String action) {
        Instant at = Instant.now();
        UUID factId;
        try {
            factId = UUID.fromString(rawId);
        } catch (Exception e) {
            // factId is null in this result because parsing failed.
            return new DesktopUxAttentionActionResultDTO(serverUrl, at, null, action, "BAD_ID", "Invalid UUID: " + rawId);
        }

        DesktopServerAttentionSnapshotClient client = clientProvider.getIfAvailable();
        // The bean is looked up per request, so the endpoints answer NO_CLIENT instead of the
        // application failing at startup.
        if (client == null) {
            return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "NO_CLIENT",
                    "DesktopServerAttentionSnapshotClient bean is not available");
        }

        try {
            switch (action) {
                case "ack" -> client.ack(serverUrl, factId);
                case "resolve" -> client.resolve(serverUrl, factId);
                case "dismiss" -> client.dismiss(serverUrl, factId);
                case "snooze" -> client.snooze(serverUrl, factId);
                default -> {
                    return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "BAD_ACTION", "Unknown action: " + action);
                }
            }
            return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "OK", null);
        } catch (HttpStatusCodeException e) {
            int code = e.getStatusCode().value();
            // The server's response body goes into the result and, when queued, into the outbox
            // command's lastError.
            String msg = "HTTP " + code + ": " + (e.getResponseBodyAsString() == null ? "" : e.getResponseBodyAsString());

            // Hard failures: do NOT queue.
            if (e.getStatusCode().is4xxClientError() && code != 408 && code != 429) {
                log.warn("Attention action hard-failed (no queue). action={} serverUrl={} factId={} code={}",
                        action, serverUrl, factId, code);
                return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "ERROR", msg);
            }

            if (outbox != null) {
                outbox.enqueue(serverUrl, factId, action, msg);
                return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "QUEUED", msg);
            }

            log.warn("Attention action failed (no outbox bean). action={} serverUrl={} factId={} code={}",
                    action, serverUrl, factId, code);
            return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "ERROR", msg);
        } catch (Exception e) {
            // Failures without an HTTP status, such as connection or timeout errors, are treated
            // as retryable and queued when an outbox exists.
            String msg = e.getClass().getSimpleName() + ": " + (e.getMessage() == null ? "" : e.getMessage());
            log.warn("Attention action failed. action={} serverUrl={} factId={}", action, serverUrl, factId, e);

            if (outbox != null) {
                // enqueue ignores a duplicate of an action already pending, yet the result still
                // reports QUEUED.
                outbox.enqueue(serverUrl, factId, action, msg);
                return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "QUEUED", msg);
            }

            return new DesktopUxAttentionActionResultDTO(serverUrl, at, factId, action, "ERROR", msg);
        }
    }
}
