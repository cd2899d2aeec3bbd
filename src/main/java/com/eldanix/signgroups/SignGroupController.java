/*
 * Exposes sign groups over HTTP. Public routes address a group by invite code and a member by id
 * plus the required X-Member-Key header. Owner routes address a group by id and hand an optional
 * X-Owner-Key header and the signed-in user's id, or null, to SignGroupService, which decides
 * access. Every handler runs its work through call, which turns SignGroupService.Rejected into its
 * own status and code and any other exception into a 500 ERR_SIGN_GROUP body. The room repository
 * is optional and only serves to tell a missing sign-group invite apart from a public chat-group
 * link.
 */
package com.eldanix.signgroups;

import com.eldanix.guesttemplates.GuestTemplateCopyService;
import com.eldanix.model.LiveKitRoomType;
import com.eldanix.payload.response.ApiErrorResponse;
import com.eldanix.repository.LiveKitRoomRepository;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;
import com.eldanix.util.ClientIpResolver;

import jakarta.servlet.http.HttpServletRequest;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Profile;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RestController;

import tools.jackson.databind.annotation.JsonDeserialize;

/** Sign groups: public endpoints addressed by invite code, owner endpoints by group id. */
@RestController
@Profile("!desktop")
public class SignGroupController {

    private final SignGroupService groups;
    /**
     * Null when built through the one-argument constructor or when no LiveKitRoomRepository bean
     * exists; isChatGroupLink then always returns false.
     */
    private final LiveKitRoomRepository rooms;

    /**
     * Prefix of the path put in the ERR_GROUP_IS_CHAT answer, e.g. invite abc12345 gives
     * /group-link/abc12345.
     */
    public static final String CHAT_GROUP_LINK_PREFIX = "/group-link/";

    /**
     * terms is read with ExactFieldMapDeserializer, so its numbers arrive as BigDecimal and any
     * nested array or object as null.
     */
    public record CreateRequest(String slug,
                                @JsonDeserialize(using = ExactFieldMapDeserializer.class) Map<String, Object> terms,
                                Integer maxMembers, boolean namesVisible, String locale) {}
    /**
     * fields uses the same flat-value deserializer as terms, so a member's field values are
     * strings, BigDecimals, booleans or null.
     */
    public record JoinRequest(String displayName,
                              @JsonDeserialize(using = ExactFieldMapDeserializer.class) Map<String, Object> fields) {}
    public record EmailCodeRequest(String email) {}
    public record SignRequest(String typedName, String code) {}

    /**
     * Builds the controller without a room repository, which turns chat-group link detection off.
     */
    public SignGroupController(SignGroupService groups) {
        this(groups, null);
    }

    /**
     * Spring uses this constructor; the repository is injected when a bean exists and left null
     * otherwise.
     */
    @Autowired
    public SignGroupController(SignGroupService groups, @Autowired(required = false) LiveKitRoomRepository rooms) {
        this.groups = groups;
        this.rooms = rooms;
    }

    @PostMapping("/v1/public/sign-groups")
    public ResponseEntity<Object> create(@RequestBody CreateRequest body, HttpServletRequest request) {
        // The client IP is resolved here and passed to the service along with the request body
        // fields; success answers 201 with whatever create returns.
        return call(() -> ResponseEntity.status(HttpStatus.CREATED).body(groups.create(
                body.slug(), body.terms(), body.maxMembers(), body.namesVisible(), body.locale(),
                ClientIpResolver.resolve(request))));
    }

    @GetMapping("/v1/public/sign-groups/{invite}")
    public ResponseEntity<Object> publicGroup(@PathVariable String invite) {
        ResponseEntity<Object> answer = call(() -> ResponseEntity.ok(groups.publicGroup(invite)));
        // A link that is no sign group may be a chat group's public link; answer 404 with
        // ERR_GROUP_IS_CHAT and the chat-group path so the client can route there.
        // Only checked on a real 404.
        if (answer.getStatusCode() == HttpStatus.NOT_FOUND && isChatGroupLink(invite)) {
            ApiErrorResponse moved = new ApiErrorResponse(
                    false, "This is a chat group link", "ERR_GROUP_IS_CHAT");
            moved.setPath(CHAT_GROUP_LINK_PREFIX + invite);
            return ResponseEntity.status(HttpStatus.NOT_FOUND).body(moved);
        }
        return answer;
    }

    /**
     * Returns true only when the slug is 8 to 32 ASCII letters or digits and names a room of type
     * GROUP that is not deleted and has its public link enabled. The pattern runs before any
     * lookup, so a value like abc or one with a hyphen never reaches the repository. Any runtime
     * failure during the lookup counts as not a chat link, so the caller keeps the original 404.
     */
    private boolean isChatGroupLink(String slug) {
        if (rooms == null || slug == null || !slug.matches("[A-Za-z0-9]{8,32}")) {
            return false;
        }
        try {
            return rooms.findByPublicSlug(slug)
                    .filter(r -> r.getType() == LiveKitRoomType.GROUP && !r.isDeleted() && r.isPublicLinkEnabled())
                    .isPresent();
        } catch (RuntimeException e) {
            return false;
        }
    }

    @PostMapping("/v1/public/sign-groups/{invite}/members")
    public ResponseEntity<Object> join(@PathVariable String invite, @RequestBody JoinRequest body,
                                       HttpServletRequest request) {
        // getHeader yields null when the request has no User-Agent, and that null is passed on to
        // the service.
        return call(() -> ResponseEntity.status(HttpStatus.CREATED).body(groups.join(
                invite, body.displayName(), body.fields(),
                ClientIpResolver.resolve(request), request.getHeader("User-Agent"))));
    }

    /**
     * X-Member-Key is a required header here, so a request without it is rejected by Spring before
     * the handler and call run.
     */
    @GetMapping("/v1/public/sign-groups/{invite}/members/{memberId}")
    public ResponseEntity<Object> ownMember(@PathVariable String invite, @PathVariable UUID memberId,
                                            @RequestHeader("X-Member-Key") String memberKey) {
        return call(() -> ResponseEntity.ok(groups.ownMember(invite, memberId, memberKey)));
    }

    @PostMapping("/v1/public/sign-groups/{invite}/members/{memberId}/code")
    public ResponseEntity<Object> code(@PathVariable String invite, @PathVariable UUID memberId,
                                       @RequestHeader("X-Member-Key") String memberKey,
                                       @RequestBody EmailCodeRequest body, HttpServletRequest request) {
        // Answers 202 with one expiresAt entry holding sendCode's result; Map.of rejects a null
        // value, so a null result would surface through call as the 500 fallback.
        return call(() -> ResponseEntity.accepted().body(Map.of("expiresAt",
                groups.sendCode(invite, memberId, memberKey, body.email(), ClientIpResolver.resolve(request)))));
    }

    @PostMapping("/v1/public/sign-groups/{invite}/members/{memberId}/sign")
    public ResponseEntity<Object> sign(@PathVariable String invite, @PathVariable UUID memberId,
                                       @RequestHeader("X-Member-Key") String memberKey,
                                       @RequestBody SignRequest body) {
        return call(() -> ResponseEntity.ok(groups.sign(invite, memberId, memberKey, body.typedName(), body.code())));
    }

    @GetMapping("/v1/sign-groups/{id}")
    public ResponseEntity<Object> owner(@PathVariable UUID id,
                                        @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                        @CurrentUser UserPrincipal user) {
        // userId passes null for an anonymous caller, so the owner key alone is left to prove
        // access.
        return call(() -> ResponseEntity.ok(groups.owner(id, ownerKey, userId(user))));
    }

    @PostMapping("/v1/sign-groups/{id}/close")
    public ResponseEntity<Object> close(@PathVariable UUID id,
                                        @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                        @CurrentUser UserPrincipal user) {
        return call(() -> ResponseEntity.ok(groups.close(id, ownerKey, userId(user))));
    }

    @DeleteMapping("/v1/sign-groups/{id}/members/{memberId}")
    public ResponseEntity<Object> deleteMember(@PathVariable UUID id, @PathVariable UUID memberId,
                                               @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                               @CurrentUser UserPrincipal user) {
        return call(() -> ResponseEntity.ok(groups.deleteMember(id, memberId, ownerKey, userId(user))));
    }

    @DeleteMapping("/v1/sign-groups/{id}")
    public ResponseEntity<Object> deleteGroup(@PathVariable UUID id,
                                              @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                              @CurrentUser UserPrincipal user) {
        // Answers 204 with no body once deleteGroup returns without throwing.
        return call(() -> { groups.deleteGroup(id, ownerKey, userId(user)); return ResponseEntity.noContent().build(); });
    }

    /**
     * extension is the text after document. in the path and goes to the service unchanged; the
     * answer takes its media type, file name, hash and bytes from the returned Document.
     */
    @GetMapping("/v1/sign-groups/{id}/document.{extension}")
    public ResponseEntity<Object> document(@PathVariable UUID id, @PathVariable String extension,
                                           @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                           @CurrentUser UserPrincipal user) {
        return call(() -> {
            SignGroupService.Document document = groups.document(id, extension, ownerKey, userId(user));
            // The file name is written as a UTF-8 attachment filename, and X-Content-SHA256
            // carries the document hash; an unparsable media type throws inside call and becomes a
            // 500.
            return ResponseEntity.ok()
                    .contentType(MediaType.parseMediaType(document.mediaType()))
                    .header(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
                            .filename(document.fileName(), StandardCharsets.UTF_8).build().toString())
                    .header("X-Content-SHA256", document.sha256())
                    .body(document.bytes());
        });
    }

    @PostMapping("/v1/sign-groups/{id}/claim")
    @PreAuthorize("isAuthenticated()")
    public ResponseEntity<Object> claim(@PathVariable UUID id,
                                        @RequestHeader(value = "X-Owner-Key", required = false) String ownerKey,
                                        @CurrentUser UserPrincipal user) {
        return call(() -> {
            // PreAuthorize already demands an authenticated caller; this check still answers 401
            // with ERR_UNAUTHORIZED when the principal or its id is missing, before the service is
            // called.
            if (user == null || user.getId() == null) {
                return ResponseEntity.status(HttpStatus.UNAUTHORIZED)
                        .body(new ApiErrorResponse(false, "Sign in first", "ERR_UNAUTHORIZED"));
            }
            GuestTemplateCopyService.Copy copy = groups.claim(id, ownerKey, user.getId());
            // Every copy value must be non-null for Map.of; a null would throw and be mapped to
            // the 500 fallback by call.
            return ResponseEntity.ok(Map.of(
                    "attachmentId", copy.attachmentId(),
                    "folderId", copy.folderId(),
                    "workspaceId", copy.workspaceId(),
                    "fileName", copy.fileName()));
        });
    }

    /**
     * Lets owner routes accept anonymous callers by passing a null user id instead of failing.
     */
    private static UUID userId(UserPrincipal user) {
        return user == null ? null : user.getId();
    }

    /**
     * Runs one handler body and maps failures to responses. A Rejected keeps its own status and
     * puts its code in both the message and code fields, e.g. status 409 with code X gives a body
     * of false, X, X. Any other Exception, checked or runtime, becomes 500 with ERR_SIGN_GROUP, so
     * such exceptions never pass out of the handler.
     */
    private ResponseEntity<Object> call(ThrowingSupplier<ResponseEntity<Object>> action) {
        try {
            return action.get();
        } catch (SignGroupService.Rejected rejected) {
            return ResponseEntity.status(rejected.status)
                    .body(new ApiErrorResponse(false, rejected.code, rejected.code));
        } catch (Exception failure) {
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR)
                    .body(new ApiErrorResponse(false, "Could not process sign group", "ERR_SIGN_GROUP"));
        }
    }

    /**
     * Like Supplier but allowed to throw checked exceptions, so handler lambdas can call service
     * methods that declare them.
     */
    @FunctionalInterface
    private interface ThrowingSupplier<T> { T get() throws Exception; }
}
