/*
 * REST endpoints for cross-org channels under /v1/network/channels, registered only when
 * network.users.enabled is "true". Every handler first answers 401 if no current user is resolved,
 * then checks its request body, then delegates to NetworkChannelService, usually echoing the
 * channel detail or a payload map. Posting alone is throttled, through a per-user token bucket
 * kept in a bounded Caffeine cache. A ContactException thrown by the service during any handler is
 * turned into a status and JSON error body by the local exception handler.
 */
package com.eldanix.network.channel;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.model.LiveKitRoom;
import com.eldanix.network.contact.ContactException;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Cross-org channels — the home-server face. Every route needs a signed-in user and an operator who
 * turned {@code network.users.enabled} on.
 */
@RestController
@RequestMapping("/v1/network/channels")
@ConditionalOnProperty(name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
public class NetworkChannelController {

    /**
     * All channel state, persistence and fan-out to member servers live behind this service; the
     * controller itself keeps only the post throttle buckets.
     */
    private final NetworkChannelService channels;

    public NetworkChannelController(NetworkChannelService channels) {
        this.channels = channels;
    }

    /**
     * Per-user cross-org-post throttle: every post is multicast to each member server, so an unthrottled
     * poster could amplify into outbound floods. One bucket per poster, process-wide, bounded +
     * idle-evicted so a spray of ids cannot grow it without bound.
     */
    private static final int POSTS_PER_MINUTE = 60;
    /**
     * Keyed by user id; at most 8,192 buckets, each dropped after 5 idle minutes. A dropped user
     * gets a new, full bucket on the next post, so eviction resets their allowance rather than
     * blocking them.
     */
    private final Cache<UUID, Bucket> postBuckets = Caffeine.newBuilder()
            .maximumSize(8_192)
            .expireAfterAccess(Duration.ofMinutes(5))
            .build();

    /** Create a cross-org channel; home = this server, creator becomes OWNER. */
    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Create a cross-org channel; home = this server, creator becomes OWNER")
    public ResponseEntity<?> create(@RequestBody(required = false) CreateBody body,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // Returns the same JSON error shape as the other failures instead of relying on the
        // framework's response for an anonymous caller.
        if (currentUser == null) return unauthorized();
        // A missing body, a null name or a whitespace-only name all give 400 before the service is
        // called.
        if (body == null || body.name() == null || body.name().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "не указано имя"));
        }
        LiveKitRoom room = channels.create(currentUser.getId(), body.name(), body.description(), body.icon());
        // Re-reading through detail makes the create response the same shape as GET /{id}.
        return ResponseEntity.ok(channels.detail(currentUser.getId(), room.getId()));
    }

    /** My cross-org channels — both locally-created (home) and mirrored. */
    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "My cross-org channels (home + mirror) and the ones I am invited to")
    public ResponseEntity<?> list(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // The list is wrapped under a "channels" key rather than returned as a bare array.
        return ResponseEntity.ok(Map.of("channels", channels.list(currentUser.getId())));
    }

    /** One channel's detail + roster (local members + remotes, each with its org label). */
    @GetMapping("/{id}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Channel detail + roster (local members ∪ remotes, each with its org label)")
    public ResponseEntity<?> detail(@PathVariable UUID id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        return ResponseEntity.ok(channels.detail(currentUser.getId(), id));
    }

    /** Accept an inbound channel invite (mirror side). */
    @PostMapping("/{id}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Accept an inbound channel invite (mirror side)")
    public ResponseEntity<?> accept(@PathVariable UUID id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        channels.accept(currentUser.getId(), id);
        // Returns the channel detail right after accepting; if accept throws a ContactException,
        // no detail is built and the handler below chooses the status.
        return ResponseEntity.ok(channels.detail(currentUser.getId(), id));
    }

    /**
     * Home-side: add a remote member either by contact id or by user ref + node id; a CHANNEL_CONTROL
     * invite is sent to their server.
     */
    @PostMapping("/{id}/members")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Add a remote member (home OWNER/ADMIN); sends a CHANNEL_CONTROL invite")
    public ResponseEntity<?> addMember(@PathVariable UUID id, @RequestBody(required = false) AddMemberBody body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // Accepts either a contact id alone, or both remoteUserRef and remoteNodeId. For example a
        // body with only remoteUserRef set and the other two null fails here with 400.
        if (body == null || (body.networkUserContactId() == null
                && (body.remoteUserRef() == null || body.remoteNodeId() == null))) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "нужно указать networkUserContactId или remoteUserRef + remoteNodeId"));
        }
        // All three values are passed on as given, including when both forms are present.
        NetworkChannelMember row = channels.addRemoteMember(currentUser.getId(), id,
                body.networkUserContactId(), body.remoteUserRef(), body.remoteNodeId());
        return ResponseEntity.ok(Map.of("member", memberPayload(row)));
    }

    /** Remove a remote member (home admin) or leave the channel yourself (pass your own user id). */
    @DeleteMapping("/{id}/members/{memberId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Remove a remote member (home admin) or leave the channel yourself")
    public ResponseEntity<?> removeMember(@PathVariable UUID id, @PathVariable UUID memberId,
                                          @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // memberId is compared with the caller's own user id: equal means the caller leaves,
        // anything else is treated as removing another member. Both branches answer 204 with no
        // body.
        if (memberId.equals(currentUser.getId())) {
            channels.leave(currentUser.getId(), id);
        } else {
            channels.removeRemoteMember(currentUser.getId(), id, memberId);
        }
        return ResponseEntity.noContent().build();
    }

    /** Post into the channel — lands locally at once and is announced to every member server. */
    @PostMapping("/{id}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Post to a channel — lands locally at once and multicasts to every member server")
    public ResponseEntity<?> post(@PathVariable UUID id, @RequestBody(required = false) PostBody body,
                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // Validation comes before the throttle, so rejected empty posts do not spend a token.
        if (body == null || body.text() == null || body.text().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "пустое сообщение"));
        }
        // The bucket is created on the user's first post and then reused from the cache.
        Bucket bucket = postBuckets.get(currentUser.getId(), k -> newPostBucket());
        // tryConsume does not wait; when the bucket is empty the request ends with 429 and the
        // service is never called, so nothing is stored or multicast.
        if (!bucket.tryConsume(1)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS).body(Map.of("error", "RATE_LIMITED",
                    "message", "слишком много сообщений — попробуйте позже"));
        }
        var message = channels.post(currentUser.getId(), id, body.text());
        // The message is rendered by the service's static payload helper, so it has the same shape
        // there and here.
        return ResponseEntity.ok(Map.of("message", NetworkChannelService.messagePayload(message)));
    }

    /** The ordinary channel-scoped chat rows, for the existing chat UI. */
    @GetMapping("/{id}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The channel thread — the ordinary chat rows, for the existing chat UI")
    public ResponseEntity<?> messages(@PathVariable UUID id,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        return ResponseEntity.ok(channels.thread(currentUser.getId(), id));
    }

    /** Toggle an emoji reaction on a channel message — multicast to every member server. */
    @PostMapping("/{id}/messages/{messageId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Toggle an emoji reaction on a channel message — multicasts to every member server")
    public ResponseEntity<?> react(@PathVariable UUID id, @PathVariable UUID messageId,
                                   @RequestBody(required = false) ReactionBody body,
                                   @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // A blank emoji gives 400; reactions are not throttled.
        if (body == null || body.emoji() == null || body.emoji().isBlank()) {
            return ResponseEntity.badRequest().body(Map.of("error", "INVALID",
                    "message", "не указан эмодзи"));
        }
        // remove is a nullable Boolean; only an explicit true removes, while a missing or false
        // value passes false.
        channels.postReaction(currentUser.getId(), id, messageId, body.emoji(), Boolean.TRUE.equals(body.remove()));
        return ResponseEntity.ok(Map.of("ok", true));
    }

    /** Signal that you are typing in the channel — fans out to every member server, ephemeral. */
    @PostMapping("/{id}/typing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Tell every member server you are typing in this channel (ephemeral)")
    public ResponseEntity<?> typing(@PathVariable UUID id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // Sends the fixed signal name "TYPING"; typing and read signals do not go through the post
        // throttle.
        channels.sendSignal(currentUser.getId(), id, "TYPING");
        return ResponseEntity.ok(Map.of("ok", true));
    }

    /** Signal that you have read the channel — fans out to every member server, ephemeral. */
    @PostMapping("/{id}/read")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Tell every member server you have read this channel (ephemeral)")
    public ResponseEntity<?> read(@PathVariable UUID id,
                                  @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) return unauthorized();
        // Same path as typing, with the signal name "READ".
        channels.sendSignal(currentUser.getId(), id, "READ");
        return ResponseEntity.ok(Map.of("ok", true));
    }

    // ---------------- errors (local ContactException vocabulary) ----------------

    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // A switch expression over the kind enum with no default, so adding a kind without a case
        // here stops compilation.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
        };
        // String.valueOf turns a null message into the text "null", because Map.of rejects null
        // values.
        return ResponseEntity.status(status).body(Map.of(
                "error", e.getKind().name(),
                "message", String.valueOf(e.getMessage())));
    }

    // ---------------- helpers ----------------

    private static Bucket newPostBucket() {
        // Capacity 60 with an interval refill of 60 per minute: a user can post 60 times at once,
        // then must wait for the whole minute to pass, when all 60 tokens return together rather
        // than one per second.
        Bandwidth limit = Bandwidth.classic(POSTS_PER_MINUTE,
                Refill.intervally(POSTS_PER_MINUTE, Duration.ofMinutes(1)));
        return Bucket.builder().addLimit(limit).build();
    }

    private static Map<String, Object> memberPayload(NetworkChannelMember m) {
        // A LinkedHashMap is used because several fields may be null, which Map.of would reject,
        // and it keeps the keys in this order in the JSON.
        Map<String, Object> out =new LinkedHashMap<>();
        // A member without an id yet is shown with a null id instead of failing.
        out.put("id", m.getId() == null ? null : m.getId().toString());
        out.put("memberRef", m.getMemberRef());
        out.put("nodeId", m.getMemberNodeId());
        out.put("org", m.getMemberOrgName());
        out.put("username", m.getMemberUsername());
        out.put("displayName", m.getMemberDisplayName());
        out.put("role", m.getRole());
        out.put("state", m.getState());
        return out;
    }

    private static ResponseEntity<?> unauthorized() {
        // Shared by every handler whose current user is null.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(Map.of(
                "error", "UNAUTHORIZED",
                "message", "требуется вход пользователя"));
    }

    // ---------------- DTOs ----------------

    public record CreateBody(String name, String description, String icon) {}

    /**
     * Every field may be null; which combinations are accepted is decided in addMember.
     */
    public record AddMemberBody(UUID networkUserContactId, String remoteUserRef, String remoteNodeId) {}

    /**
     * A null or blank text is rejected in post.
     */
    public record PostBody(String text) {}

    /**
     * remove is boxed so that leaving it out arrives as null, which counts as adding.
     */
    public record ReactionBody(String emoji, Boolean remove) {}
}
