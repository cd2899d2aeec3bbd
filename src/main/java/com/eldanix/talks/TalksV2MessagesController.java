package com.eldanix.talks;

import com.eldanix.controller.LiveKitController;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.repository.LiveKitChatMessageRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Talks v2: chat messaging with extra flags in the request/response. The actual sending and
 * editing is delegated to {@link LiveKitController} and {@link TalksQuoteController}; this
 * controller only adds:
 *  - silent: the send is registered with {@link TalksSilentSend} so no phone push goes out.
 *  - edit with version: an edit is refused when the message changed since the expected base.
 *
 * <p>Not available in the desktop profile.
 */
@Profile("!desktop")
@RestController
@RequestMapping("/v2/livekit/rooms")
@Tag(name = "LiveKit", description = "Talks v2: send (silent, quote) and edit with version")
public class TalksV2MessagesController {

    private final LiveKitController liveKitController;
    private final TalksQuoteController quoteController;
    private final LiveKitChatMessageRepository messages;
    private final TalksGroupSettingsRepository groupSettings;

    /** Per-message lock: edits to one message are serialized and the version is re-checked
     * while holding the lock. */
    private final ConcurrentHashMap<UUID, Object> editLocks = new ConcurrentHashMap<>();

    public TalksV2MessagesController(LiveKitController liveKitController, TalksQuoteController quoteController,
                                     LiveKitChatMessageRepository messages, TalksGroupSettingsRepository groupSettings) {
        this.liveKitController = liveKitController;
        this.quoteController = quoteController;
        this.messages = messages;
        this.groupSettings = groupSettings;
    }

    /**
     * POST /v2/livekit/rooms/{roomId}/messages.
     * If {@code quote} is present and is a Map, the message is sent through
     * {@link TalksQuoteController}; otherwise it is a plain send without {@code quote}.
     * {@code silent} - the send goes through as normal, but it is registered with
     * {@link TalksSilentSend} so that no phone push is sent. The response keeps the v1 shape +
     * {@code silent} + {@code version}.
     */
    @PostMapping("/{roomId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a chat message v2: silent (no phone push) and/or with a quote")
    public ResponseEntity<Object> send(@PathVariable UUID roomId,
                                       @RequestBody Map<String, Object> body,
                                       @CurrentUser UserPrincipal currentUser) {
        Map<String, Object> v1 = new LinkedHashMap<>(body != null ? body : Map.of());
        // A reply (a non-empty replyToId) is refused when threads are turned off
        // in the group's settings.
        if (v1.get("replyToId") instanceof String r && !r.isBlank()) {
            boolean threadsOff = groupSettings.findById(roomId)
                    .map(st -> !st.isThreadsOn()).orElse(false);
            if (threadsOff) {
                Map<String, Object> refused = new LinkedHashMap<>();
                refused.put("success", false);
                refused.put("code", "THREADS_OFF");
                refused.put("message", "Threads are turned off in this group");
                return ResponseEntity.status(HttpStatus.FORBIDDEN).body(refused);
            }
        }
        boolean silent = Boolean.TRUE.equals(v1.remove("silent"));
        if (silent) {
            Object cmid = v1.get("clientMessageId");
            String key = (cmid instanceof String s && !s.isBlank()) ? s.trim() : "silent:" + UUID.randomUUID();
            v1.put("clientMessageId", key);
            TalksSilentSend.register(roomId, currentUser.getId(), key);
        }
        ResponseEntity<Object> res = v1.get("quote") instanceof Map
                ? quoteController.sendQuoted(roomId, v1, currentUser)
                : liveKitController.sendMessage(roomId, withoutKey(v1, "quote"), currentUser);
        if (res.getStatusCode().is2xxSuccessful() && res.getBody() instanceof Map<?, ?> dto) {
            Map<String, Object> out = new LinkedHashMap<>();
            dto.forEach((k, v) -> out.put(String.valueOf(k), v));
            out.put("silent", silent);
            out.put("version", version(dto.get("message") instanceof String s ? s : null));
            return ResponseEntity.status(res.getStatusCode()).body(out);
        }
        return res;
    }

    /**
     * PATCH /v2/livekit/rooms/{roomId}/messages/{messageId}.
     * {@code baseVersion} - the message version from which the editing started.
     * If the stored message has changed after that - 409 EDIT_CONFLICT + {@code currentVersion},
     * {@code currentText}. If {@code baseVersion} is empty - delegate to the v1 edit without checking.
     * On success - v1 response + {@code version} of the new text.
     */
    @PatchMapping("/{roomId}/messages/{messageId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit a message v2: refuses with 409 if it changed since baseVersion")
    public ResponseEntity<Object> edit(@PathVariable UUID roomId,
                                       @PathVariable UUID messageId,
                                       @RequestBody Map<String, Object> body,
                                       @CurrentUser UserPrincipal currentUser) {
        Map<String, Object> v1 = new LinkedHashMap<>(body != null ? body : Map.of());
        Object base = v1.remove("baseVersion");
        String baseVersion = (base instanceof String s && !s.isBlank()) ? s.trim() : null;
        Object lock = editLocks.compute(messageId, (k, v) -> {
            int[] users = v != null ? (int[]) v : new int[1];
            users[0]++;
            return users;
        });
        try {
            synchronized (lock) {
                if (baseVersion != null) {
                    LiveKitChatMessage current = messages.findById(messageId).orElse(null);
                    if (current != null && Objects.equals(roomId, current.getRoomId())
                            && !current.isDeleted()) {
                        String now = version(current.getMessage());
                        if (!now.equals(baseVersion)) {
                            Map<String, Object> conflict = new LinkedHashMap<>();
                            conflict.put("success", false);
                            conflict.put("code", "EDIT_CONFLICT");
                            conflict.put("message", "The message was changed since you started editing");
                            conflict.put("currentVersion", now);
                            conflict.put("currentText", current.getMessage());
                            return ResponseEntity.status(HttpStatus.CONFLICT).body(conflict);
                        }
                    }
                }
                ResponseEntity<Object> res = liveKitController.editMessage(roomId, messageId, v1, currentUser);
                if (res.getStatusCode().is2xxSuccessful() && res.getBody() instanceof Map<?, ?> dto) {
                    Map<String, Object> out = new LinkedHashMap<>();
                    dto.forEach((k, v) -> out.put(String.valueOf(k), v));
                    out.put("version", version(dto.get("message") instanceof String text ? text : null));
                    return ResponseEntity.status(res.getStatusCode()).body(out);
                }
                return res;
            }
        } finally { editLocks.computeIfPresent(messageId, (k, v) -> --((int[]) v)[0] == 0 ? null : v); }
    }

    /** Version hash: first 16 hex characters of sha256(text), with null treated as empty. */
    public static String version(String text) {
        try {
            byte[] dg = MessageDigest.getInstance("SHA-256")
                    .digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(dg).substring(0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, Object> withoutKey(Map<String, Object> body, String key) {
        Map<String, Object> copy = new LinkedHashMap<>(body);
        copy.remove(key);
        return copy;
    }
}
