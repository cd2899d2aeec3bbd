/*
 * Serves the signed-in user's own profile media over HTTP. A client creates a draft, sends its
 * bytes, finalizes it, and can then read, cancel, delete, reorder or promote items. Every handler
 * takes the caller's id from the principal, hands the state change to ProfileMediaService, then
 * builds its reply from fresh reads through ProfileService, so each reply carries the current
 * profileVersion. Draft creation and finalization go through ProfileIdempotencyService: a stored
 * reply is returned as-is, otherwise the action runs and its reply is recorded. Delete, reorder
 * and setPrimary pass an expected profile version and answer with the whole media set.
 */
package com.eldanix.profile;

import com.eldanix.model.User;
import com.eldanix.security.CurrentUser;
import com.eldanix.security.UserPrincipal;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.tags.Tag;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Жизненный цикл медиа профиля: черновик загрузки, загрузка байтов, финализация, статус, отмена,
 * удаление, ручной порядок набора и главное медиа.
 */
@RestController
@RequestMapping("/v1/profile/me/media")
@Tag(name = "Profile media", description = "Жизненный цикл медиа профиля")
public class ProfileMediaController {

    /**
     * Header read by createDraft and finalizeMedia; its value goes to lookup and remember together
     * with the user id and an operation name.
     */
    private static final String IDEMPOTENCY_HEADER = "Idempotency-Key";

    /**
     * Жёсткий потолок байтов, читаемых из сырого тела {@code PUT /content}, независимо от лимита
     * конкретного медиа.
     */
    private static final int HARD_BODY_LIMIT_BYTES = 256 * 1024 * 1024;

    /**
     * The media service performs every state change and ownership lookup; profileService is used
     * only to read the user and the profile view when replies are built.
     */
    private final ProfileMediaService media;
    private final ProfileService profileService;
    private final ProfileIdempotencyService idempotency;

    public ProfileMediaController(ProfileMediaService media, ProfileService profileService, ProfileIdempotencyService idempotency) {
        this.media = media;
        this.profileService = profileService;
        this.idempotency = idempotency;
    }

    @GetMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Свой набор медиа целиком, включая незавершённые загрузки")
    public ResponseEntity<Object> list(@CurrentUser UserPrincipal currentUser) {
        // The reply comes from set(), so it has the same shape as the replies of delete, reorder
        // and setPrimary.
        return ResponseEntity.ok(set(currentUser.getId()));
    }

    @PostMapping
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Создать черновик загрузки")
    public ResponseEntity<Object> createDraft(
            @CurrentUser UserPrincipal currentUser,
            @RequestBody Map<String, Object> body,
            @RequestHeader(value = IDEMPOTENCY_HEADER, required = false) String idemKey) {
        UUID userId = currentUser.getId();
        // The raw body map is the fingerprint, so lookup sees exactly what the client sent before
        // any parsing; on a replay the stored status and JSON are returned with Idempotent-Replay:
        // true and no draft is created.
        Optional<ProfileIdempotencyService.Replay> replay =
                idempotency.lookup(userId, idemKey, "profile.media.draft", body);
        if (replay.isPresent()) {
            return ResponseEntity.status(replay.get().status())
                    .header("Idempotent-Replay", "true")
                    .body(idempotency.parse(replay.get().json()));
        }
        ProfileMediaType type = parseType(body.get("type"));
        String mime = asString(body.get("mimeType"));
        // sizeBytes accepts a JSON number or a numeric string; a value such as "abc" or "1.5"
        // becomes null here instead of failing.
        Long size = asLong(body.get("sizeBytes"));
        String checksum = asString(body.get("checksumSha256"));
        UserProfileMedia draft = media.createDraft(userId, type, mime, size, checksum, idemKey);
        Map<String, Object> payload = draftResponse(draft);
        // Recorded only after createDraft returns, so a failed creation leaves nothing to replay;
        // the stored status 201 matches the live response below.
        idempotency.remember(userId, idemKey, "profile.media.draft", body, 201, payload);
        return ResponseEntity.status(HttpStatus.CREATED).body(payload);
    }

    /** Байты в черновик: multipart-поле {@code file} или сырое тело запроса. */
    @PutMapping("/{mediaId}/content")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Загрузить байты в черновик (повтор заменяет предыдущую попытку)")
    public ResponseEntity<Object> upload(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID mediaId,
            @RequestParam(value = "file", required = false) MultipartFile file,
            HttpServletRequest request) throws IOException {
        // Сырой поток читается не больше maxBytes + 1, чтобы превышение лимита было видно ниже.
        long maxBytes = media.maxUploadBytes(currentUser.getId(), mediaId);
        // Example: maxBytes 10485760 (10 MiB) gives readLimit 10485761, so a 12 MiB body yields
        // 10485761 bytes and fails the check below; the min with the 256 MiB ceiling also keeps
        // the int cast in range.
        int readLimit = (int) Math.min((long) HARD_BODY_LIMIT_BYTES, maxBytes + 1);

        byte[] bytes;
        String contentType;
        // An empty multipart part counts as absent, and the raw request body is read instead.
        if (file != null && !file.isEmpty()) {
            // The part's size is checked before getBytes, so an oversized file is rejected before
            // its content is copied into an array.
            if (file.getSize() > maxBytes) {
                throw new ProfileException(ProfileErrorCode.MEDIA_TOO_LARGE,
                        "файл больше допустимого").with("maxBytes", maxBytes).with("actualBytes", file.getSize());
            }
            bytes = file.getBytes();
            contentType = file.getContentType();
        } else {
            // try-with-resources closes the request stream after readNBytes stops, either at
            // readLimit bytes or at end of stream.
            try (InputStream in = request.getInputStream()) {
                bytes = in.readNBytes(readLimit);
            }
            contentType = request.getContentType();
        }
        // Shared by both branches; for a raw body this is the only size check, and it fires when
        // readNBytes returned the extra byte past maxBytes.
        if (bytes.length > maxBytes) {
            throw new ProfileException(ProfileErrorCode.MEDIA_TOO_LARGE,
                    "файл больше допустимого").with("maxBytes", maxBytes);
        }
        // The content type comes from the multipart part or from the request header, and either
        // may be null.
        UserProfileMedia updated = media.acceptBytes(currentUser.getId(), mediaId, bytes, contentType);
        return ResponseEntity.ok(statusResponse(currentUser.getId(), updated));
    }

    @PostMapping("/{mediaId}/finalize")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Довести медиа до готовности (идемпотентно)")
    public ResponseEntity<Object> finalizeMedia(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID mediaId,
            @RequestHeader(value = IDEMPOTENCY_HEADER, required = false) String idemKey) {
        UUID userId = currentUser.getId();
        // There is no request body here, so the fingerprint is the path id alone, and it is stored
        // under a different operation name than draft creation uses.
        Map<String, Object> fingerprint = Map.of("mediaId", mediaId.toString());
        Optional<ProfileIdempotencyService.Replay> replay =
                idempotency.lookup(userId, idemKey, "profile.media.finalize", fingerprint);
        if (replay.isPresent()) {
            return ResponseEntity.status(replay.get().status())
                    .header("Idempotent-Replay", "true")
                    .body(idempotency.parse(replay.get().json()));
        }
        UserProfileMedia ready = media.finalizeMedia(userId, mediaId);
        Map<String, Object> payload = statusResponse(userId, ready);
        // Recorded with status 200 only after finalizeMedia succeeds, so a failed finalization can
        // be retried under the same key.
        idempotency.remember(userId, idemKey, "profile.media.finalize", fingerprint, 200, payload);
        return ResponseEntity.ok(payload);
    }

    @GetMapping("/{mediaId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Состояние одного медиа")
    public ResponseEntity<Object> status(@CurrentUser UserPrincipal currentUser, @PathVariable UUID mediaId) {
        // The item is fetched through requireOwned with the caller's id, and the reply is built by
        // statusResponse, the same as for upload, cancel and finalize.
        UserProfileMedia item = media.requireOwned(currentUser.getId(), mediaId);
        return ResponseEntity.ok(statusResponse(currentUser.getId(), item));
    }

    @PostMapping("/{mediaId}/cancel")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Отменить незавершённую загрузку")
    public ResponseEntity<Object> cancel(@CurrentUser UserPrincipal currentUser, @PathVariable UUID mediaId) {
        // cancel returns the updated item, which is reported in the same shape as status.
        UserProfileMedia item = media.cancel(currentUser.getId(), mediaId);
        return ResponseEntity.ok(statusResponse(currentUser.getId(), item));
    }

    @DeleteMapping("/{mediaId}")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Удалить медиа (идемпотентно)")
    public ResponseEntity<Object> delete(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID mediaId,
            @RequestHeader(value = "If-Match", required = false) String ifMatch,
            @RequestParam(value = "expectedProfileVersion", required = false) Long expectedVersion) {
        // The expectedProfileVersion query parameter takes precedence over If-Match; DELETE has no
        // body, so an empty map is passed where other handlers pass theirs.
        Long expected = expectedVersion != null ? expectedVersion : ProfileController.expectedVersion(ifMatch, Map.of());
        media.delete(currentUser.getId(), mediaId, expected);
        return ResponseEntity.ok(set(currentUser.getId()));
    }

    @PostMapping("/order")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Переставить набор целиком")
    public ResponseEntity<Object> reorder(
            @CurrentUser UserPrincipal currentUser,
            @RequestBody Map<String, Object> body,
            @RequestHeader(value = "If-Match", required = false) String ifMatch) {
        // A missing body, a missing order key or a value that is not a list all give
        // VALIDATION_FAILED.
        Object raw = body == null ? null : body.get("order");
        if (!(raw instanceof List<?> list)) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "нужен список order");
        }
        List<UUID> order = new ArrayList<>();
        // Each entry goes through String.valueOf, so a JSON null becomes "null" and a number 5
        // becomes "5", and both are rejected as not a UUID; this loop does not check for
        // duplicates or completeness.
        for (Object item : list) {
            try {
                order.add(UUID.fromString(String.valueOf(item)));
            } catch (IllegalArgumentException e) {
                throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "в order не uuid: " + item);
            }
        }
        // The whole body, not just order, goes to expectedVersion together with If-Match.
        media.reorder(currentUser.getId(), order, ProfileController.expectedVersion(ifMatch, body));
        return ResponseEntity.ok(set(currentUser.getId()));
    }

    @PostMapping("/{mediaId}/primary")
    @PreAuthorize("isAuthenticated()")
    @Operation(summary = "Сделать медиа главным")
    public ResponseEntity<Object> setPrimary(
            @CurrentUser UserPrincipal currentUser,
            @PathVariable UUID mediaId,
            @RequestBody(required = false) Map<String, Object> body,
            @RequestHeader(value = "If-Match", required = false) String ifMatch) {
        // The body is optional; a missing one becomes an empty map before expectedVersion reads
        // it.
        media.setPrimary(currentUser.getId(), mediaId, ProfileController.expectedVersion(ifMatch, body == null ? Map.of() : body));
        return ResponseEntity.ok(set(currentUser.getId()));
    }

    /**
     * Reads both the user and the owner's profile view; the media list is copied from the view's
     * profileMedia entry, and primaryMediaId is the user's stored id as a string or null.
     */
    private Map<String, Object> set(UUID userId) {
        User user = profileService.requireUser(userId);
        ProfileDto dto = profileService.own(userId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("profileVersion", ProfileService.version(user));
        body.put("primaryMediaId", user.getPrimaryMediaId() == null ? null : user.getPrimaryMediaId().toString());
        body.put("media", dto.asMap().get("profileMedia"));
        return body;
    }

    /**
     * The user is read again here so that the item's primary flag and profileVersion reflect the
     * state after the service call.
     */
    private Map<String, Object> statusResponse(UUID userId, UserProfileMedia item) {
        User user = profileService.requireUser(userId);
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("profileVersion", ProfileService.version(user));
        body.put("media", media.toDto(item, user.getPrimaryMediaId()).asMap());
        return body;
    }

    /**
     * The upload and finalize URLs are built from the draft id and point back at this controller's
     * own handlers; expiresAt is null when the draft has no upload expiry.
     */
    private Map<String, Object> draftResponse(UserProfileMedia draft) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("mediaId", draft.getId().toString());
        body.put("status", draft.getStatus().name());
        body.put("type", draft.getMediaType().name());
        body.put("uploadUrl", "/v1/profile/me/media/" + draft.getId() + "/content");
        body.put("uploadMethod", "PUT");
        body.put("finalizeUrl", "/v1/profile/me/media/" + draft.getId() + "/finalize");
        body.put("expiresAt", draft.getUploadExpiresAt() == null ? null : draft.getUploadExpiresAt().toString());
        return body;
    }

    private static ProfileMediaType parseType(Object raw) {
        // Trimming and upper-casing with Locale.ROOT turn " photo " into "PHOTO" regardless of
        // server locale; a null type becomes "", which valueOf rejects, giving VALIDATION_FAILED
        // with received "".
        String value = raw == null ? "" : String.valueOf(raw).trim().toUpperCase(Locale.ROOT);
        try {
            return ProfileMediaType.valueOf(value);
        } catch (IllegalArgumentException e) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "type должен быть PHOTO или VIDEO")
                    .with("received", value);
        }
    }

    private static String asString(Object raw) {
        // Any non-null value is stringified, so a number 42 becomes "42".
        return raw == null ? null : String.valueOf(raw);
    }

    private static Long asLong(Object raw) {
        // Numbers are narrowed with longValue, so 12.7 becomes 12; strings must be whole integers
        // such as "2048", and anything else, for example "2 KB", returns null instead of an error.
        if (raw instanceof Number n) {
            return n.longValue();
        }
        if (raw == null) {
            return null;
        }
        try {
            return Long.parseLong(String.valueOf(raw));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
