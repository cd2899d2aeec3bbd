/*
 * Serves the profile REST endpoints under /v1/profile, each open only to an authenticated caller,
 * and hands the work to the profile service, the change-event service and the federation gateway.
 * The two writes, PATCH /me and POST /me/setup, first ask the idempotency service for a stored
 * reply keyed by user, key, operation name and body. On a hit they return the stored status and
 * JSON with Idempotent-Replay: true; on a miss they run the service call and remember its result.
 * Weak ETags built from profileVersion tie reads to writes: GETs answer 304 when If-None-Match
 * lists the current tag, and PATCH takes its expected version from If-Match or the body.
 */
package com.eldanix.profile;

import com.eldanix.model.User;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.CacheControl;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PatchMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Контракт единого профиля. Контроллер принимает идентичность и пробрасывает
 * optimistic concurrency ({@code If-Match} / {@code expectedProfileVersion}) и
 * идемпотентность ({@code Idempotency-Key}).
 */
@RestController
@RequestMapping("/v1/profile")
@Tag(name = "Profile", description = "Единый профиль: identity, media, federation projection")
public class ProfileController {

    /**
     * Shared by both idempotent write endpoints so they read the same request header.
     */
    private static final String IDEMPOTENCY_HEADER = "Idempotency-Key";

    /**
     * Each collaborator is injected through the constructor and never reassigned.
     */
    private final ProfileService profileService;
    private final ProfileIdempotencyService idempotency;
    private final ProfileEventService events;
    private final ProfileFederationGateway federation;

    public ProfileController(ProfileService profileService,
                             ProfileIdempotencyService idempotency,
                             ProfileEventService events,
                             ProfileFederationGateway federation) {
        this.profileService = profileService;
        this.idempotency = idempotency;
        this.events = events;
        this.federation = federation;
    }

    /**
     * Goes through withEtag so that a client holding the current tag gets an empty 304 instead of
     * the full snapshot.
     */
    @GetMapping("/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Свой профиль: канонический снимок с версией")
    public ResponseEntity<Object> me(@CurrentUser UserPrincipal currentUser,
                                     @RequestHeader(value = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatch) {
        ProfileDto dto = profileService.own(currentUser.getId());
        return withEtag(dto, ifNoneMatch);
    }

    @PatchMapping("/me")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Изменить идентичность одной атомарной операцией")
    public ResponseEntity<Object> updateIdentity(@CurrentUser UserPrincipal currentUser,
                                                 @RequestBody Map<String, Object> body,
                                                 @RequestHeader(value = HttpHeaders.IF_MATCH, required = false) String ifMatch,
                                                 @RequestHeader(value = IDEMPOTENCY_HEADER, required = false) String idemKey) {
        UUID userId = currentUser.getId();
        // The operation name and the body are part of the lookup, so the same key is matched only
        // against this endpoint's stored replies.
        Optional<ProfileIdempotencyService.Replay> replay =
                idempotency.lookup(userId, idemKey, "profile.identity.update", body);
        // A replay returns the stored status and parsed JSON as they are, without calling the
        // service and without an ETag header.
        if (replay.isPresent()) {
            return ResponseEntity.status(replay.get().status())
                    .header("Idempotent-Replay", "true")
                    .body(idempotency.parse(replay.get().json()));
        }
        // The version is read only after the replay check, so a retry that still carries the
        // pre-update If-Match gets the stored reply instead of reaching the service again.
        Long expected = expectedVersion(ifMatch, body);
        ProfileDto dto = profileService.updateIdentity(userId, body, expected);
        Map<String, Object> payload = dto.asMap();
        // Reached only when updateIdentity returned normally, so a thrown ProfileException
        // propagates and nothing is remembered for that key.
        idempotency.remember(userId, idemKey, "profile.identity.update", body, 200, payload);
        // The tag returned here is the one a client should send as If-Match on its next PATCH.
        return ResponseEntity.ok().eTag(etag(dto)).body(payload);
    }

    @GetMapping("/me/setup")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Что ещё требуется, чтобы профиль считался заполненным")
    public ResponseEntity<Object> setupStatus(@CurrentUser UserPrincipal currentUser) {
        // The user entity is loaded first because setupStatus works on the entity, not on the id.
        User user = profileService.requireUser(currentUser.getId());
        return ResponseEntity.ok(profileService.setupStatus(user));
    }

    @PostMapping("/me/setup")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Завершить первичную настройку профиля")
    public ResponseEntity<Object> completeSetup(@CurrentUser UserPrincipal currentUser,
                                                @RequestBody(required = false) Map<String, Object> body,
                                                @RequestHeader(value = IDEMPOTENCY_HEADER, required = false) String idemKey) {
        UUID userId = currentUser.getId();
        // A missing body becomes an empty map, so lookup, completeSetup and remember all see the
        // same non-null value, and a bodiless retry matches a bodiless first call.
        Map<String, Object> updates = body == null ? Map.of() : body;
        Optional<ProfileIdempotencyService.Replay> replay =
                idempotency.lookup(userId, idemKey, "profile.setup.complete", updates);
        if (replay.isPresent()) {
            return ResponseEntity.status(replay.get().status())
                    .header("Idempotent-Replay", "true")
                    .body(idempotency.parse(replay.get().json()));
        }
        // Unlike the identity PATCH, no expected version is passed, so this write is not guarded
        // by If-Match.
        ProfileDto dto = profileService.completeSetup(userId, updates);
        Map<String, Object> payload = dto.asMap();
        idempotency.remember(userId, idemKey, "profile.setup.complete", updates, 200, payload);
        return ResponseEntity.ok().eTag(etag(dto)).body(payload);
    }

    @GetMapping("/username/availability")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Свободно ли имя (подсказка, не бронь)")
    public ResponseEntity<Object> usernameAvailability(@CurrentUser UserPrincipal currentUser,
                                                       @RequestParam("candidate") String candidate) {
        // The reply is marked no-store because availability is only a hint that can change between
        // calls.
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noStore())
                .body(profileService.checkUsername(currentUser.getId(), candidate).asMap());
    }

    @GetMapping("/me/changes")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Журнал изменений своего профиля начиная с версии")
    public ResponseEntity<Object> changes(@CurrentUser UserPrincipal currentUser,
                                          @RequestParam(value = "sinceVersion", defaultValue = "0") long sinceVersion) {
        User user = profileService.requireUser(currentUser.getId());
        List<Map<String, Object>> out = new ArrayList<>();
        // Each row becomes an ordered map of version, type, timestamp and source node, in the
        // order events.since returns them.
        for (ProfileChangeEventRow row : events.since(user.getId(), sinceVersion)) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("profileVersion", row.getProfileVersion());
            item.put("type", row.getEventType());
            item.put("at", row.getCreatedAt().toString());
            item.put("sourceNodeId", row.getSourceNodeId());
            out.add(item);
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // The ref is always built as a local ref from the caller's own id.
        body.put("ref", ProfileRef.local(user.getId()).asString());
        body.put("currentVersion", ProfileService.version(user));
        body.put("events", out);
        // Truncated is true only when no events came back while the caller is more than one
        // version behind. For example, sinceVersion 3 with current 7 gives 3 < 6 and truncated
        // true, while sinceVersion 6 with current 7 gives 6 < 6 and false.
        body.put("truncated", out.isEmpty() && sinceVersion < ProfileService.version(user) - 1L);
        return ResponseEntity.ok(body);
    }

    @PostMapping("/batch")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Компактные проекции для списков (чаты, поиск, звонки)")
    public ResponseEntity<Object> batch(@CurrentUser UserPrincipal currentUser,
                                        @RequestBody Map<String, Object> body) {
        Object raw = body == null ? null : body.get("refs");
        // The pattern match rejects a null body, a missing refs key and a non-list value with the
        // same validation error.
        if (!(raw instanceof List<?> list)) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "нужен список refs");
        }
        // A list of more than 200 entries is refused before any lookup, and the limit is returned
        // in the error as maxRefs.
        if (list.size() > 200) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "слишком много ссылок за раз")
                    .with("maxRefs", 200);
        }
        // String.valueOf turns every element into text, so a number 42 becomes "42" and a JSON
        // null becomes "null" before it reaches compact.
        List<String> refs = list.stream().map(String::valueOf).toList();
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("profiles", profileService.compact(currentUser.getId(), refs));
        return ResponseEntity.ok(out);
    }

    @GetMapping("/{ref}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Публичная карточка по стабильной ссылке (локальной или федеративной)")
    public ResponseEntity<Object> byRef(@CurrentUser UserPrincipal currentUser,
                                        @PathVariable("ref") String rawRef,
                                        @RequestHeader(value = HttpHeaders.IF_NONE_MATCH, required = false) String ifNoneMatch) {
        // The raw path segment is parsed into a ProfileRef before the gateway sees it, so both
        // local and federated refs go through one path.
        ProfileRef ref = ProfileRef.parse(rawRef);
        ProfileDto dto = federation.view(currentUser.getId(), ref);
        return withEtag(dto, ifNoneMatch);
    }

    /**
     * Both branches carry the ETag. The 200 branch adds no-cache and private, so a client must
     * revalidate before reuse and shared caches should not keep the body.
     */
    private ResponseEntity<Object> withEtag(ProfileDto dto, String ifNoneMatch) {
        String tag = etag(dto);
        // A null or blank If-None-Match always yields a full 200.
        if (ifNoneMatch != null && !ifNoneMatch.isBlank() && matches(ifNoneMatch, tag)) {
            return ResponseEntity.status(HttpStatus.NOT_MODIFIED).eTag(tag).build();
        }
        return ResponseEntity.ok()
                .cacheControl(CacheControl.noCache().cachePrivate())
                .eTag(tag)
                .body(dto.asMap());
    }

    /**
     * Splits on commas and compares each trimmed entry exactly. For version 5, the header
     * "W/\"4\", W/\"5\"" matches, but "*" and the strong form "\"5\"" do not.
     */
    private static boolean matches(String ifNoneMatch, String tag) {
        for (String candidate : ifNoneMatch.split(",")) {
            if (candidate.trim().equals(tag)) {
                return true;
            }
        }
        return false;
    }

    private static String etag(ProfileDto dto) {
        // The tag depends only on profileVersion, so version 5 gives W/"5" whatever else in the
        // DTO changed.
        return "W/\"" + dto.profileVersion() + "\"";
    }

    /**
     * Версия из {@code If-Match} (приоритет) либо из тела запроса.
     */
    static Long expectedVersion(String ifMatch, Map<String, Object> body) {
        // A blank If-Match or "*" carries no version, so the body is consulted instead.
        if (ifMatch != null && !ifMatch.isBlank() && !"*".equals(ifMatch.trim())) {
            // Only the first listed tag counts, so "W/\"5\", W/\"6\"" yields 5.
            String first = ifMatch.split(",", 2)[0];
            // Every non-digit is removed, so W/"5" becomes "5". A tag with no digits at all skips
            // to the body instead of failing.
            String digits = first.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                try {
                    // The string here holds only digits, so the catch fires only on overflow, such
                    // as a 20-digit version.
                    return Long.parseLong(digits);
                } catch (NumberFormatException ignore) {
                    throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED,
                            "If-Match не содержит версии профиля");
                }
            }
        }
        // The body field is used only when If-Match gave no number.
        if (body != null && body.get("expectedProfileVersion") != null) {
            Object raw = body.get("expectedProfileVersion");
            if (raw instanceof Number n) {
                // JSON numbers arrive as Number, and longValue drops any fraction, so 5.9 becomes
                // 5.
                return n.longValue();
            }
            try {
                // A string such as "5" is parsed, while "abc" ends in a validation error.
                return Long.parseLong(String.valueOf(raw));
            } catch (NumberFormatException e) {
                throw new ProfileException(
                        ProfileErrorCode.VALIDATION_FAILED, "expectedProfileVersion не число");
            }
        }
        // Null means the caller gave no expected version in either place.
        return null;
    }
}
