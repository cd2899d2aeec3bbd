/*
 * Serves the user-to-user REST endpoints under /v1/network/users, and exists only when the
 * property network.users.enabled is "true". Every handler first turns away a missing principal
 * with a 401, then checks its body, then hands the work to one of three services: contact lookup
 * and keeping, direct messages, or calls. The direct-message endpoints first call the contact
 * service's requireLive to load the kept contact row, then pass that row to the message service.
 * Sending a message and placing a call draw on per-user token buckets held in two caches. Any
 * ContactException from those services is turned into a status code and a JSON error body by
 * handle.
 */
package com.eldanix.network.users;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.eldanix.network.contact.ContactException;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.github.bucket4j.Bandwidth;
import io.github.bucket4j.Bucket;
import io.github.bucket4j.Refill;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;

import java.time.Duration;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * The user-to-user desk: finding and keeping remote people, direct
 * messages with them, and calls.
 *
 * <p>The server user is always taken from the security context; a missing
 * principal gets a 401.
 */
@RestController
@ConditionalOnProperty(
        name = "network.users.enabled", havingValue = "true", matchIfMissing = false)
@RequestMapping("/v1/network/users")
@RequiredArgsConstructor
public class NetworkUserController {

    /**
     * Used for search, the kept list, add, remove and block, and by every direct-message endpoint
     * through requireLive before the message service is called.
     */
    private final NetworkUserContactService contacts;
    /**
     * Gets a contact row already checked by requireLive, never a bare id, for every send, edit,
     * delete, reaction, control signal and thread read.
     */
    private final NetworkDmService dm;
    /**
     * Loads its own contact from the bare contact id in placeCall, unlike the message path, which
     * loads it here first.
     */
    private final NetworkUserCallService calls;

    /** Per-user budgets for sending messages and placing calls. */
    private static final int DM_SENDS_PER_MINUTE = 30;
    /**
     * Serves as both the bucket's size and the number of tokens refilled each minute, so a user
     * can burst the full 20 calls and then waits for the next minute.
     */
    private static final int CALLS_PER_MINUTE = 20;

    /** Per-user token buckets, evicted after five idle minutes. */
    private final Cache<UUID, Bucket> dmSendBuckets = Caffeine.newBuilder()
            .maximumSize(8_192).expireAfterAccess(Duration.ofMinutes(5)).build();
    /**
     * Kept apart from the message buckets so that sending messages never spends the call budget
     * and placing calls never spends the message budget. When an entry is evicted, after five idle
     * minutes or once more than 8,192 users are held, that user's next call builds a new, full
     * bucket.
     */
    private final Cache<UUID, Bucket> callPlaceBuckets = Caffeine.newBuilder()
            .maximumSize(8_192).expireAfterAccess(Duration.ofMinutes(5)).build();

    /** Find a person by their own login at possibly-unknown nodes. */
    @GetMapping("/resolve")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Find a person by login (username or email); org comes back on the match")
    public ResponseEntity<?> resolve(@RequestParam String query,
                                     @RequestParam(required = false) String nodeId,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        // The security annotation alone does not guarantee the resolver supplies a principal, so
        // every handler repeats this check.
        if (currentUser == null) {
            return unauthorized();
        }
        // A blank nodeId counts as absent: nodeId="  " falls through to the search by login.
        if (nodeId != null && !nodeId.isBlank()) {
            // A node was named: resolve at that node only.
            return ResponseEntity.ok(contacts.resolveRemote(currentUser.getId(), query, nodeId));
        }
        // With no node given, the search goes by login alone and the match tells which
        // organization the person belongs to.
        return ResponseEntity.ok(contacts.resolveRemoteByLogin(currentUser.getId(), query));
    }

    @GetMapping("/contacts")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The people this user keeps")
    public ResponseEntity<?> list(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Wraps the list under a "contacts" key instead of returning a bare array.
        return ResponseEntity.ok(Map.of("contacts", contacts.list(currentUser.getId())));
    }

    @PostMapping("/contacts")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Keep (or revive) a person from a resolve result")
    public ResponseEntity<?> add(@RequestBody(required = false) AddBody body,
                                 @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // The body is optional at binding, so a request with no body arrives as null and would
        // fail with a NullPointerException on the first accessor.
        if (body == null) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "пустой запрос"));
        }
        // Each field goes to the command as given, in the same order as its constructor; this
        // method does not check them itself.
        NetworkUserContact row = contacts.add(currentUser.getId(),
                new NetworkUserContactService.AddCommand(
                        body.nodeId(), body.remoteUserRef(), body.username(), body.email(),
                        body.displayName(), body.orgName(), body.avatar()));
        return ResponseEntity.ok(Map.of("contact", NetworkUserContactService.payload(row)));
    }

    @PostMapping("/contacts/{id}/remove")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Let a kept person go (soft; re-adding revives the row)")
    public ResponseEntity<?> remove(@PathVariable UUID id,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Replies 204 with no body; any ContactException raised here becomes a status through
        // handle.
        contacts.remove(currentUser.getId(), id);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/contacts/{id}/block")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Block a kept person")
    public ResponseEntity<?> block(@PathVariable UUID id,
                                   @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Returns the updated row, so the client can show the new blocked state without reading
        // the list again.
        NetworkUserContact row = contacts.block(currentUser.getId(), id);
        return ResponseEntity.ok(Map.of("contact", NetworkUserContactService.payload(row)));
    }

    @PostMapping("/contacts/{id}/unblock")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Release the block on a kept person")
    public ResponseEntity<?> unblock(@PathVariable UUID id,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        NetworkUserContact row = contacts.unblock(currentUser.getId(), id);
        return ResponseEntity.ok(Map.of("contact", NetworkUserContactService.payload(row)));
    }

    @PostMapping("/dm/{contactId}/messages")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Write to a kept remote person — lands in their chat, org shown by their name")
    public ResponseEntity<?> sendDm(@PathVariable UUID contactId,
                                    @RequestBody(required = false) DmBody body,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // The text is checked before the rate check, so an empty or blank message is rejected
        // without spending a token.
        if (body == null || body.text() == null || body.text().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "пустое сообщение"));
        }
        // The cache builds the bucket the first time a user id is seen and gives back the same one
        // on later calls, so all of a user's requests share one budget.
        Bucket bucket = dmSendBuckets.get(currentUser.getId(), id -> newDmSendBucket());
        // With 30 tokens and a refill of 30 at each one-minute interval, the 31st send inside one
        // interval gets a 429, and the full 30 return together when the interval ends rather than
        // one at a time.
        if (!bucket.tryConsume(1)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "RATE_LIMITED", "message",
                            "слишком много сообщений — попробуйте через минуту"));
        }
        // The token is already spent at this point, so a send to a contact that is unknown or not
        // live still counts against the minute's budget.
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        java.util.UUID replyToId = null;
        // A missing or blank replyToId means a plain message with no quoted reply; spaces around a
        // valid id are trimmed before it is parsed.
        if (body.replyToId() != null && !body.replyToId().isBlank()) {
            try {
                replyToId = java.util.UUID.fromString(body.replyToId().trim());
            } catch (IllegalArgumentException e) {
                replyToId = null; // a malformed id drops the quote, not the message
            }
        }
        return ResponseEntity.ok(Map.of("message", NetworkDmService.messagePayload(
                dm.postOutbound(currentUser.getId(), contact, body.text(), replyToId))));
    }

    @PostMapping("/dm/{contactId}/reactions")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Toggle an emoji reaction on a message in a cross-org thread")
    public ResponseEntity<?> reactDm(@PathVariable UUID contactId,
                                     @RequestBody(required = false) ReactionBody body,
                                     @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Both fields must be present and non-blank; the remove flag may be left out.
        if (body == null || body.messageId() == null || body.messageId().isBlank()
                || body.emoji() == null || body.emoji().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "нужны messageId и emoji"));
        }
        java.util.UUID messageId;
        try {
            // Parsed here rather than bound as a UUID, so a malformed id gets this controller's
            // own INVALID body instead of the framework's binding error.
            messageId = java.util.UUID.fromString(body.messageId().trim());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "плохой messageId"));
        }
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        // Boolean.TRUE.equals reads a null or missing remove as false, so only an explicit true
        // removes the reaction.
        dm.postReaction(currentUser.getId(), contact, messageId, body.emoji(),
                Boolean.TRUE.equals(body.remove()));
        return ResponseEntity.ok(Map.of("ok", true));
    }

    @PostMapping("/dm/{contactId}/attachments")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Send a kept remote person a file (photo/document/voice) — lands in their chat")
    public ResponseEntity<?> sendAttachment(@PathVariable UUID contactId,
                                            @RequestBody(required = false) AttachmentBody body,
                                            @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Only the attachment id is required; kind and durationMs go to the message service as
        // given and may be null.
        if (body == null || body.attachmentId() == null || body.attachmentId().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "не указан файл"));
        }
        java.util.UUID attachmentId;
        try {
            attachmentId = java.util.UUID.fromString(body.attachmentId().trim());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "плохой attachmentId"));
        }
        // The contact is checked only after the id parses, so a bad id never reaches the contact
        // lookup.
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        return ResponseEntity.ok(Map.of("message", NetworkDmService.messagePayload(
                dm.postAttachment(currentUser.getId(), contact, attachmentId,
                        body.kind(), body.durationMs()))));
    }

    @PostMapping("/dm/{contactId}/forward")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Forward an existing message to a kept remote person — lands in their chat")
    public ResponseEntity<?> forwardDm(@PathVariable UUID contactId,
                                       @RequestBody(required = false) ForwardBody body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Only the id of the source message is sent; the message service is given this id and the
        // checked contact.
        if (body == null || body.sourceMessageId() == null || body.sourceMessageId().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "не указано исходное сообщение"));
        }
        java.util.UUID sourceMessageId;
        try {
            sourceMessageId = java.util.UUID.fromString(body.sourceMessageId().trim());
        } catch (IllegalArgumentException e) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "плохой sourceMessageId"));
        }
        // The forwarded copy comes back in the same message payload form as a fresh send.
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        return ResponseEntity.ok(Map.of("message", NetworkDmService.messagePayload(
                dm.forward(currentUser.getId(), contact, sourceMessageId))));
    }

    /**
     * The message id is a UUID path variable, so Spring converts it before the method runs and a
     * malformed id never gets here.
     */
    @PostMapping("/dm/{contactId}/messages/{messageId}/edit")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Edit your own message in a cross-org thread — both nodes rewrite it")
    public ResponseEntity<?> editDm(@PathVariable UUID contactId,
                                    @PathVariable UUID messageId,
                                    @RequestBody(required = false) EditBody body,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // A blank edit is rejected; removing a message goes through the delete endpoint, not an
        // empty edit.
        if (body == null || body.text() == null || body.text().isBlank()) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "пустой текст"));
        }
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        return ResponseEntity.ok(Map.of("message", NetworkDmService.messagePayload(
                dm.editMessage(currentUser.getId(), contact, messageId, body.text()))));
    }

    @PostMapping("/dm/{contactId}/messages/{messageId}/delete")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Delete your own message in a cross-org thread — both nodes render \"deleted\"")
    public ResponseEntity<?> deleteDm(@PathVariable UUID contactId,
                                      @PathVariable UUID messageId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Delete has no body; the reply is the message payload as the message service returns it
        // after the delete.
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        return ResponseEntity.ok(Map.of("message", NetworkDmService.messagePayload(
                dm.deleteMessage(currentUser.getId(), contact, messageId))));
    }

    @PostMapping("/dm/{contactId}/typing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Tell a kept remote person you are typing (ephemeral, signed control)")
    public ResponseEntity<?> typingDm(@PathVariable UUID contactId,
                                      @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        // The control is named by the fixed string "TYPING"; the reply is a simple ok with no
        // message payload.
        dm.sendControl(currentUser.getId(), contact, "TYPING");
        return ResponseEntity.ok(Map.of("ok", true));
    }

    @PostMapping("/dm/{contactId}/read")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Tell a kept remote person you have read the thread (ephemeral, signed control)")
    public ResponseEntity<?> readDm(@PathVariable UUID contactId,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        // Same path as typing, with the control named "READ".
        dm.sendControl(currentUser.getId(), contact, "READ");
        return ResponseEntity.ok(Map.of("ok", true));
    }

    @GetMapping("/dm/{contactId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "The thread with a kept person — room and messages, for the existing chat")
    public ResponseEntity<?> thread(@PathVariable UUID contactId,
                                    @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        NetworkUserContact contact = contacts.requireLive(currentUser.getId(), contactId);
        // The service's result is returned as it is, not wrapped under a key as the other
        // endpoints do.
        return ResponseEntity.ok(dm.thread(currentUser.getId(), contact));
    }

    @PostMapping("/calls")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Call a kept remote person — rings them in-app, our org shown by our name")
    public ResponseEntity<?> placeCall(@RequestBody(required = false) PlaceCallBody body,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // contactId is bound as a UUID, so a malformed value fails at binding and only a missing
        // one reaches this check.
        if (body == null || body.contactId() == null) {
            return ResponseEntity.badRequest()
                    .body(Map.of("error", "INVALID", "message", "не указан contactId"));
        }
        // A separate budget from messages: 20 calls in each one-minute interval, and the 21st gets
        // a 429.
        Bucket bucket = callPlaceBuckets.get(currentUser.getId(), id -> newCallBucket());
        if (!bucket.tryConsume(1)) {
            return ResponseEntity.status(HttpStatus.TOO_MANY_REQUESTS)
                    .body(Map.of("error", "RATE_LIMITED", "message",
                            "слишком много звонков — попробуйте позже"));
        }
        NetworkUserCallService.Placed placed = calls.placeCall(currentUser.getId(), body.contactId());
        // Map.of rejects null values, so both the call payload and callUrl must be non-null here
        // or the reply fails.
        return ResponseEntity.ok(Map.of("call", NetworkUserCallService.payload(placed.call()),
                "callUrl", placed.callUrl()));
    }

    @PostMapping("/calls/{callId}/accept")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Answer an incoming remote call — returns the room link to join as a guest")
    public ResponseEntity<?> acceptCall(@PathVariable UUID callId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // The same Map.of rule applies: accept must return a non-null link.
        String callUrl = calls.accept(currentUser.getId(), callId);
        return ResponseEntity.ok(Map.of("callUrl", callUrl));
    }

    @PostMapping("/calls/{callId}/decline")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Reject an incoming remote call")
    public ResponseEntity<?> declineCall(@PathVariable UUID callId,
                                         @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        calls.decline(currentUser.getId(), callId);
        return ResponseEntity.noContent().build();
    }

    @PostMapping("/calls/{callId}/cancel")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Hang up a call we placed before it was answered")
    public ResponseEntity<?> cancelCall(@PathVariable UUID callId,
                                        @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        calls.cancel(currentUser.getId(), callId);
        return ResponseEntity.noContent().build();
    }

    @GetMapping("/calls")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "This user's call log (recent / missed), each line wearing its org label")
    public ResponseEntity<?> listCalls(@RequestParam(required = false) String direction,
                                       @RequestParam(required = false) String status,
                                       @Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        return ResponseEntity.ok(Map.of(
                "calls", calls.list(currentUser.getId(), direction, status)));
    }

    @GetMapping("/calls/ringing")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Live incoming rings — the foreground fallback when a push was missed")
    public ResponseEntity<?> ringingCalls(@Parameter(hidden = true) @CurrentUser UserPrincipal currentUser) {
        if (currentUser == null) {
            return unauthorized();
        }
        // Lists only the calls still ringing, for a client to poll while in the foreground.
        return ResponseEntity.ok(Map.of("calls", calls.ringing(currentUser.getId())));
    }

    /**
     * Declared inside the controller, so it catches ContactException only from this controller's
     * handlers.
     */
    @ExceptionHandler(ContactException.class)
    public ResponseEntity<?> handle(ContactException e) {
        // The switch expression has no default, so it must name every kind; a kind left out will
        // not compile here until it is mapped.
        HttpStatus status = switch (e.getKind()) {
            case NOT_FOUND -> HttpStatus.NOT_FOUND;
            case CONFLICT -> HttpStatus.CONFLICT;
            case INVALID -> HttpStatus.BAD_REQUEST;
            case RATE_LIMITED -> HttpStatus.TOO_MANY_REQUESTS;
            case FORBIDDEN -> HttpStatus.FORBIDDEN;
        };
        return ResponseEntity.status(status)
                .body(Map.of("error", e.getKind().name(), "message", String.valueOf(e.getMessage())));
    }

    /**
     * Builds a bucket that starts full with 30 tokens and gets all 30 back at once at the end of
     * each one-minute interval.
     */
    private static Bucket newDmSendBucket() {
        return Bucket.builder()
                .addLimit(Bandwidth.classic(DM_SENDS_PER_MINUTE,
                        Refill.intervally(DM_SENDS_PER_MINUTE, Duration.ofMinutes(1))))
                .build();
    }

    /**
     * The same shape as the message bucket, with 20 tokens per minute.
     */
    private static Bucket newCallBucket() {
        return Bucket.builder()
                .addLimit(Bandwidth.classic(CALLS_PER_MINUTE,
                        Refill.intervally(CALLS_PER_MINUTE, Duration.ofMinutes(1))))
                .build();
    }

    /**
     * Gives every handler the same 401 body, with error "UNAUTHORIZED", so clients can tell it
     * from the ContactException errors.
     */
    private static ResponseEntity<?> unauthorized() {
        // A clean 401 for a missing principal.
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                .body(Map.of("error", "UNAUTHORIZED", "message", "требуется вход пользователя"));
    }

    /**
     * Field for field the same as AddCommand, which the add handler builds from it in the same
     * order.
     */
    public record AddBody(String nodeId,
                          String remoteUserRef,
                          String username,
                          String email,
                          String displayName,
                          String orgName,
                          String avatar) {
    }

    /**
     * replyToId is a String, not a UUID, so a malformed value reaches sendDm and is dropped there
     * instead of failing the whole request.
     */
    public record DmBody(String text, String replyToId) {
    }

    /**
     * contactId is a UUID, so a malformed value fails when the body is bound, before placeCall
     * runs.
     */
    public record PlaceCallBody(UUID contactId) {
    }

    public record EditBody(String text) {
    }

    public record ForwardBody(String sourceMessageId) {
    }

    /**
     * remove is a boxed Boolean so it can be left out; reactDm reads null as false.
     */
    public record ReactionBody(String messageId, String emoji, Boolean remove) {
    }

    /**
     * durationMs is a boxed Integer so it can be left out, as for files that are not voice; it
     * goes to the message service unchecked.
     */
    public record AttachmentBody(String attachmentId, String kind, Integer durationMs) {
    }
}
