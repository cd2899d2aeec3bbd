package com.eldanix.controller;
import com.eldanix.metrics.ConnectMetrics;
import com.eldanix.model.Attachment;
import com.eldanix.model.LiveKitChatMessage;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.AttachmentRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.service.LiveKitService;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.CacheControl;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Profile("!desktop")
@RestController
@RequestMapping("/v1/livekit")
@Tag(name = "LiveKit", description = "Video/audio conferencing via LiveKit")
public class LiveKitController {

    /**
     * One shared 503 response, returned by the endpoints here when LiveKit chat is not available.
     */
    private static final ResponseEntity<Object> LIVEKIT_DISABLED =
            ResponseEntity.status(HttpStatus.SERVICE_UNAVAILABLE).body(new ApiErrorResponse(false, "LiveKit is not configured", "LIVEKIT_DISABLED"));

    private final LiveKitService liveKitService;
    private final ConnectMetrics connectMetrics;
    private final AttachmentRepository attachmentRepository;

    @Value("${network.users.enabled:false}")
    private boolean networkUsersEnabled;

    // ── Legacy channel door (compat shim) ────────────────────────────

    @GetMapping("/channels")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: list channels in a workspace. Use GET /groups.")
    public ResponseEntity<Object> legacyListChannels(
            @RequestParam(required = false) UUID workspaceId,
            @CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        connectMetrics.legacyChannelEndpoint("list").increment();
        return legacyChannelList(currentUser.getId(), workspaceId);
    }

    @GetMapping("/channels/visible")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: channels visible to me. Use GET /groups.")
    public ResponseEntity<Object> legacyListVisibleChannels(@CurrentUser UserPrincipal currentUser) {
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        connectMetrics.legacyChannelEndpoint("visible").increment();
        return legacyChannelList(currentUser.getId(), null);
    }

    @GetMapping("/channels/{roomId}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: channel members. Use GET /rooms/{roomId}/roster.")
    public ResponseEntity<Object> legacyChannelMembers(
            @PathVariable UUID roomId,
            @RequestParam(defaultValue = "50") int limit,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("members").increment();
        return listRoomRoster(roomId, limit, currentUser);
    }

    @GetMapping("/rooms/{roomId}/join-requests")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use GET /groups/{roomId}/join-requests.")
    public ResponseEntity<Object> legacyListJoinRequests(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return listJoinRequests(roomId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/{requestId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/{requestId}/accept.")
    public ResponseEntity<Object> legacyAcceptJoinRequest(
            @PathVariable UUID roomId, @PathVariable UUID requestId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return acceptJoinRequest(roomId, requestId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/{requestId}/reject")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/{requestId}/reject.")
    public ResponseEntity<Object> legacyRejectJoinRequest(
            @PathVariable UUID roomId, @PathVariable UUID requestId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return rejectJoinRequest(roomId, requestId, currentUser);
    }

    @PostMapping("/rooms/{roomId}/join-requests/accept-all")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/join-requests/accept-all.")
    public ResponseEntity<Object> legacyAcceptAllJoinRequests(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("join_requests").increment();
        return acceptAllJoinRequests(roomId, currentUser);
    }

    @PostMapping("/channels")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — was: create a channel. Use POST /groups.")
    public ResponseEntity<Object> legacyCreateChannel(
            @RequestBody Map<String, Object> body,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        if (!isChatAvailable()) return LIVEKIT_DISABLED;
        String workspaceIdStr = asString(body.get("workspaceId"));
        String name = asString(body.get("name"));
        // A missing workspaceId or name and an unparseable workspaceId get the same error.
        if (workspaceIdStr == null || name == null) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
        }
        UUID workspaceId;
        try {
            workspaceId = UUID.fromString(workspaceIdStr.trim());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest().body(new ApiErrorResponse(false, "workspaceId and name required", "ERR_BAD_REQUEST"));
        }
        // Access is checked before the group is created, so a forbidden caller creates nothing.
        if (!hasWorkspaceAccess(currentUser.getId(), workspaceId)) {
            return forbiddenResponse();
        }
        LiveKitRoom room = liveKitService.createGroupThroughLegacyChannelDoor(
                currentUser.getId(), workspaceId, name,
                asString(body.get("icon")), asString(body.get("description")),
                parseAttachmentIdList(body.get("memberUserIds")));
        // The broadcast uses the viewer-neutral DTO; only the caller's own response is built for
        // the viewer.
        publishChatEvent("group_new", room, groupDto(room));
        return ResponseEntity.ok(groupDtoForViewer(room, currentUser.getId()));
    }

    /**
     * Renames guestAccessEnabled to the legacy key enabled, which moves to the end of the key
     * order. A body that is not a map passes through unchanged.
     */
    private ResponseEntity<Object> asLegacyPublicLink(ResponseEntity<Object> guestAccess) {
        if (guestAccess.getBody() instanceof Map<?, ?> body) {
            Map<String, Object> legacy = new LinkedHashMap<>();
            body.forEach((key, value) -> legacy.put(String.valueOf(key), value));
            if (legacy.containsKey("guestAccessEnabled")) legacy.put("enabled", legacy.remove("guestAccessEnabled"));
            return ResponseEntity.status(guestAccess.getStatusCode()).body(legacy);
        }
        return guestAccess;
    }

    @GetMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use GET /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyGetPublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return asLegacyPublicLink(getGuestAccess(roomId, currentUser));
    }

    @PostMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use PATCH /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyCreatePublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        // In the legacy API, creating a public link maps to turning guest access on.
        return asLegacyPublicLink(updateGuestAccess(roomId, Map.of("guestAccessEnabled", true), currentUser));
    }

    @PatchMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use PATCH /groups/{roomId}/guest-access.")
    public ResponseEntity<Object> legacyUpdatePublicLink(
            @PathVariable UUID roomId, @RequestBody Map<String, Object> body, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        Map<String, Object> translated = new LinkedHashMap<>(body);
        // If the body holds both keys, the value of enabled overwrites guestAccessEnabled.
        if (translated.containsKey("enabled")) translated.put("guestAccessEnabled", translated.remove("enabled"));
        return asLegacyPublicLink(updateGuestAccess(roomId, translated, currentUser));
    }

    @DeleteMapping("/rooms/{roomId}/public-link")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use DELETE /groups/{roomId}/guest-access/link.")
    public ResponseEntity<Object> legacyRevokePublicLink(@PathVariable UUID roomId, @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return revokeGuestCallLink(roomId, currentUser);
    }

    @PostMapping(value = "/channels/{roomId}/avatar", consumes = org.springframework.http.MediaType.MULTIPART_FORM_DATA_VALUE)
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "DEPRECATED — use POST /groups/{roomId}/avatar.")
    public ResponseEntity<Object> legacyUploadChannelAvatar(
            @PathVariable UUID roomId,
            @RequestParam("file") MultipartFile file,
            @CurrentUser UserPrincipal currentUser) {
        connectMetrics.legacyChannelEndpoint("other").increment();
        return uploadGroupAvatar(roomId, file, currentUser);
    }

    // ── Cross-chat "last message" helper ─────────────────────────────
    //
    // Collects every chat room the caller is in (DMs, self chats, groups and,
    // when network users are enabled, network DMs and channels), loads the
    // last message of each in one call and returns a compact row per room.
    @GetMapping("/chats/last-messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Last message of each of my chats, for the chat list rows")
    public ResponseEntity<Object> listMyChatsLastMessages(@CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;

        UUID me = currentUser.getId();
        Set<UUID> roomIds = new LinkedHashSet<>();

        // Only rooms that pass isDmRoom are kept from the DM list; the other lists are added
        // without a filter. The ordered set drops rooms listed twice.
        for (LiveKitRoom r : liveKitService.listDmsForUser(me)) {
            if (isDmRoom(r)) roomIds.add(r.getId());
        }
        liveKitService.listSelfChatsForUser(me).forEach(r -> roomIds.add(r.getId()));
        liveKitService.listGroupsForUser(me).forEach(r -> roomIds.add(r.getId()));
        // Network DMs and channels are included only when network.users.enabled is true; it
        // defaults to false.
        if (networkUsersEnabled) {
            liveKitService.listNetworkDmsForUser(me).forEach(r -> roomIds.add(r.getId()));
            liveKitService.listNetworkChannelsForUser(me).forEach(r -> roomIds.add(r.getId()));
        }
        // Drop a null id in case a room has none.
        roomIds.remove(null);

        Map<UUID, LiveKitChatMessage> last = liveKitService.getLastMessages(roomIds);

        // Batch-load the attachments referenced by these last messages.
        Map<UUID, List<UUID>> attachmentIdsByMessage = new HashMap<>();
        Set<UUID> allAttachmentIds = new HashSet<>();
        for (LiveKitChatMessage m : last.values()) {
            // A message without attachments gets no map entry, so its row ends up with an empty
            // attachments list.
            List<UUID> ids = liveKitService.parseUuidList(m.getAttachmentIds());
            if (ids.isEmpty()) continue;
            attachmentIdsByMessage.put(m.getId(), ids);
            allAttachmentIds.addAll(ids);
        }
        Map<UUID, Attachment> attachments = new HashMap<>();
        if (!allAttachmentIds.isEmpty()) {
            // One repository call covers every room. Deleted attachments are left out, so a row
            // lists only live files.
            for (Attachment att : attachmentRepository.findAllById(allAttachmentIds)) {
                if (att != null && !att.isDeleted()) attachments.put(att.getId(), att);
            }
        }

        // One row per entry of last, in that map's iteration order.
        List<Map<String, Object>> out = new ArrayList<>(last.size());
        for (LiveKitChatMessage m : last.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("roomId", m.getRoomId().toString());
            row.put("id", m.getId() != null ? m.getId().toString() : null);
            row.put("senderId", m.getSenderId() != null ? m.getSenderId().toString() : null);
            row.put("senderName", m.getSenderName());
            row.put("messageType", m.getMessageType());
            row.put("text", previewText(m.getMessage()));
            row.put("replyToId", m.getReplyToId() != null ? m.getReplyToId().toString() : null);
            // Boolean only; the source message id is not sent.
            row.put("forwarded", m.getForwardedFromMessageId() != null);
            row.put("edited", m.isEdited());
            // Name and content type of each live attachment of the message.
            List<Map<String, Object>> files = new ArrayList<>();
            for (UUID attId : attachmentIdsByMessage.getOrDefault(m.getId(), List.of())) {
                Attachment att = attachments.get(attId);
                if (att == null) continue;
                Map<String, Object> f = new LinkedHashMap<>();
                f.put("name", att.getOriginalFileName());
                f.put("mime", att.getContentType());
                files.add(f);
            }
            row.put("attachments", files);
            row.put("createdAt", m.getCreatedAt());
            out.add(row);
        }
        return ResponseEntity.ok(out);
    }

    /** Unified chat-list endpoint: folds DMs and groups into one list sorted by
     *  latest change ({@code changeAt} descending, then id), paged by an opaque
     *  URL-safe Base64 cursor of {@code <changeAt>:<roomId>}.
     *
     *  With {@code changesSince} only chats changed after that time are kept;
     *  {@code knownRoomIds} (at most 500 are checked) yields the ids the caller
     *  knows that are no longer in the list.
     *
     *  Items carry a {@code kind: "dm" | "group"} field. */
    @GetMapping("/chats/list")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Unified cursor chat list and incremental changes")
    @SuppressWarnings("unchecked")
    public ResponseEntity<Object> listMyChatsUnified(
            @RequestParam(required = false) String cursor,
            @RequestParam(defaultValue = "50") int limit,
            @RequestParam(required = false) Long changesSince,
            @RequestParam(required = false, value = "knownRoomIds") List<String> knownRoomIds,
            @CurrentUser UserPrincipal currentUser) {
        if (!liveKitService.isConfigured()) return LIVEKIT_DISABLED;
        // Clamps to 1..100: limit 0 gives 1, limit 500 gives 100.
        int safeLimit = Math.max(1, Math.min(limit, 100));
        // Taken before the lists are read, so the instant passed on comes before any change made
        // while they load.
        long snapshotAt = System.currentTimeMillis();
        ResponseEntity<Object> dmsResponse = listMyDms(null, currentUser);
        ResponseEntity<Object> groupsResponse = listMyGroups(currentUser);
        // Both lists are loaded before either status is checked. If both fail, the DM response is
        // the one returned.
        if (!dmsResponse.getStatusCode().is2xxSuccessful()) return dmsResponse;
        if (!groupsResponse.getStatusCode().is2xxSuccessful()) return groupsResponse;

        List<Map<String, Object>> all = new ArrayList<>();
        if (dmsResponse.getBody() instanceof List<?> dms) {
            for (Object value : dms) {
                if (!(value instanceof Map<?, ?> raw)) continue;
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) raw);
                item.put("kind", "dm");
                item.put("changeAt", unifiedChatChangeAt(item));
                all.add(item);
            }
        }
        if (groupsResponse.getBody() instanceof List<?> groups) {
            for (Object value : groups) {
                if (!(value instanceof Map<?, ?> raw)) continue;
                Map<String, Object> item = new LinkedHashMap<>((Map<String, Object>) raw);
                item.put("kind", "group");
                item.put("changeAt", unifiedChatChangeAt(item));
                all.add(item);
            }
        }
        // The id tie-break makes the order total, so a (changeAt, id) cursor names exactly one
        // position even when chats share a timestamp.
        all.sort(Comparator
                .comparingLong((Map<String, Object> item) -> ((Number) item.get("changeAt")).longValue())
                .reversed()
                .thenComparing(item -> String.valueOf(item.get("id"))));

        // Collected before the changesSince and cursor filters, so removedRoomIds lists only chats
        // no longer in the caller's full list, never ones merely filtered out of this page.
        Set<String> currentIds = all.stream()
                .map(item -> String.valueOf(item.get("id")))
                .collect(Collectors.toSet());
        Set<String> removed = new LinkedHashSet<>();
        if (knownRoomIds != null) {
            int seen = 0;
            for (String raw : knownRoomIds) {
                // knownRoomIds may arrive as repeated parameters, comma-separated values, or both.
                // Each comma part counts towards the 500 cap, whether it parses or not.
                for (String part : raw.split(",")) {
                    if (++seen > 500) break;
                    // Parts that are not UUIDs are skipped without an error. The ordered set drops
                    // duplicates and keeps first-seen order.
                    try {
                        UUID id = UUID.fromString(part.trim());
                        if (!currentIds.contains(id.toString())) removed.add(id.toString());
                    } catch (IllegalArgumentException ignored) {}
                }
                // Also stops the outer loop once the cap is passed. Parts beyond the 500th are
                // ignored, not reported as removed.
                if (seen > 500) break;
            }
        }
        if (changesSince != null) {
            // A negative value is treated as 0. The test is strictly after, so a chat whose
            // changeAt equals since is dropped.
            long since = Math.max(0L, changesSince);
            all.removeIf(item -> ((Number) item.get("changeAt")).longValue() <= since);
        }

        // Apply cursor: drop entries at or before the decoded (changeAt, id)
        // position in the sort order, i.e. those already returned.
        UnifiedChatCursor after = UnifiedChatCursor.parse(cursor);
        if (after != null) {
            // Must mirror the sort above: changeAt descending, then id ascending in String order.
            // A larger changeAt, or an equal changeAt with an id at or below the cursor id, sorts
            // at or before the cursor and was already sent.
            all.removeIf(item -> {
                long at = ((Number) item.get("changeAt")).longValue();
                String id = String.valueOf(item.get("id"));
                return at > after.at()
                        || (at == after.at() && id.compareTo(after.id()) <= 0);
            });
        }

        // hasMore is judged after all filters. With 120 chats left and limit 50, the page holds 50
        // and the next cursor points at its last item.
        boolean hasMore = all.size() > safeLimit;
        List<Map<String, Object>> page = hasMore
                ? new ArrayList<>(all.subList(0, safeLimit))
                : new ArrayList<>(all);

        String nextCursor = null;
        if (hasMore && !page.isEmpty()) {
            Map<String, Object> last = page.get(page.size() - 1);
            nextCursor = UnifiedChatCursor.encode(
                    ((Number) last.get("changeAt")).longValue(),
                    String.valueOf(last.get("id")));
        }
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("items", page);
        out.put("nextCursor", nextCursor);
        out.put("hasMore", hasMore);
        out.put("changesSince", nextChangesSince(snapshotAt));
        out.put("removedRoomIds", new ArrayList<>(removed));
        // no-store, since the body is per user and depends on the request time.
        return ResponseEntity.ok().cacheControl(CacheControl.noStore()).body(out);
    }

    /**
     * Takes the latest of four timestamps; a missing or unreadable one counts as 0. For example,
     * lastMessageAt 1700 and createdAt 1000 give 1700.
     */
    private static long unifiedChatChangeAt(Map<String, Object> item) {
        return Math.max(
                epochMillis(item.get("lastMessageAt")),
                Math.max(
                        epochMillis(item.get("updatedAt")),
                        Math.max(epochMillis(item.get("pinnedAt")), epochMillis(item.get("createdAt")))));
    }

    /**
     * Accepts a Date, any Number as epoch millis, an ISO-8601 instant string, or a string of
     * digits. Anything else, null included, gives 0.
     */
    private static long epochMillis(Object value) {
        if (value instanceof Date date) return date.getTime();
        if (value instanceof Number number) return number.longValue();
        if (value instanceof String text) {
            try {
                return Instant.parse(text).toEpochMilli();
            } catch (RuntimeException ignored) {
                try {
                    return Long.parseLong(text);
                } catch (NumberFormatException ignoredAgain) {
                    return 0L;
                }
            }
        }
        return 0L;
    }

    /**
     * A position in the unified list: the changeAt of the last item sent and its id as text.
     */
    record UnifiedChatCursor(long at, String id) {
        /**
         * Encodes "<at>:<id>" as UTF-8 in URL-safe Base64 without padding, so the cursor can go in
         * a query string unescaped.
         */
        static String encode(long at, String id) {
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString((at + ":" + id).getBytes(StandardCharsets.UTF_8));
        }

        /**
         * Returns null for a missing, blank or malformed cursor, so a bad cursor quietly yields
         * the first page instead of an error.
         */
        static UnifiedChatCursor parse(String value) {
            if (value == null || value.isBlank()) return null;
            try {
                String decoded = new String(Base64.getUrlDecoder().decode(value),
                        StandardCharsets.UTF_8);
                int split = decoded.indexOf(':');
                // Rejects a missing colon (-1), an empty timestamp (0) and an empty id. The split
                // is at the first colon, since a UUID holds none: "1700:<uuid>" gives at 1700.
                if (split <= 0 || split == decoded.length() - 1) return null;
                long at = Long.parseLong(decoded.substring(0, split));
                String id = decoded.substring(split + 1);
                // Only validates the id; the text is kept exactly as sent for the String
                // comparison against item ids.
                UUID.fromString(id);
                return new UnifiedChatCursor(at, id);
            } catch (RuntimeException ignored) {
                return null;
            }
        }
    }

    /** Collapses each run of whitespace to a single space to make the message one
     * line, then caps it at 200 code points, appending an ellipsis when cut. */
    static String previewText(String message) {
        if (message == null) return null;
        // By default, \s in a Java regex matches only ASCII whitespace; strip() then trims Unicode
        // whitespace at both ends.
        String oneLine = message.replaceAll("\\s+", " ").strip();
        // Counts code points, not chars, so a surrogate pair is never split. A 201-code-point text
        // becomes its first 200 code points plus an ellipsis.
        if (oneLine.codePointCount(0, oneLine.length()) <= 200) return oneLine;
        int end = oneLine.offsetByCodePoints(0, 200);
        return oneLine.substring(0, end) + "\u2026";
    }

}
