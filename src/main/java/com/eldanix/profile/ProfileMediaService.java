/*
 * Manages one user's profile media rows and the files they point to in local storage. createDraft
 * validates limits and saves a DRAFT with an upload deadline. acceptBytes stores a file and moves
 * the item to UPLOADING. finalizeMedia processes that file into its final form, marks the item
 * READY, and may make it the profile's primary item. Whenever a stored file is replaced, the new
 * file is written and the row saved before the old file is deleted, and deletion failures are only
 * logged. delete, reorder and setPrimary check the profile version first and emit profile events.
 * expireDrafts runs on a timer. content serves variants and scales photos and posters on every
 * request.
 */
package com.eldanix.profile;

import com.eldanix.model.FileStorageType;
import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;
import com.eldanix.service.ContentStorageService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Service;

/**
 * Profile media lifecycle: draft → bytes uploaded (UPLOADING) → finalize (PROCESSING → READY or FAILED),
 * cancel, delete, ordering and the primary item. Photos are re-encoded to JPEG (which drops metadata) and
 * bounded to {@code layers.profile.media.max-dimension}; thumbnail and preview are scaled from the stored
 * full image on read. Videos are probed with ffprobe, stripped of container metadata when configured, and
 * get a poster frame. Bytes live in the file storage of {@link ContentStorageService}.
 */
@Service
public class ProfileMediaService {

    private static final Logger log = LoggerFactory.getLogger(ProfileMediaService.class);

    /** Bytes of one variant of a media item. */
    public record Content(byte[] bytes, String contentType, long version) {
    }

    private final UserProfileMediaRepository repository;
    private final UserRepository users;
    private final ProfileProperties properties;
    private final ProfileMediaProcessor processor;
    private final ProfileMediaMapper mapper;
    private final ProfileEventService events;
    private final ProfileService profiles;
    private final ProfileMetrics metrics;
    /**
     * Every file this service writes goes through this storage with FileStorageType.LOCAL.
     */
    private final ContentStorageService storage;

    public ProfileMediaService(UserProfileMediaRepository repository, UserRepository users,
                               ProfileProperties properties, ProfileMediaProcessor processor,
                               ProfileMediaMapper mapper, ProfileEventService events, ProfileService profiles,
                               ProfileMetrics metrics, ContentStorageService storage) {
        this.repository = repository;
        this.users = users;
        this.properties = properties;
        this.processor = processor;
        this.mapper = mapper;
        this.events = events;
        this.profiles = profiles;
        this.metrics = metrics;
        this.storage = storage;
    }

    // ------------------------------------------------------------------ lookups

    public UserProfileMedia requireById(UUID mediaId) {
        // A row counts as gone if either its status is DELETED or deletedAt is set. This lookup
        // ignores the owner, unlike requireOwned.
        return repository.findById(mediaId)
                .filter(m -> m.getStatus() != ProfileMediaStatus.DELETED && m.getDeletedAt() == null)
                .orElseThrow(() -> new ProfileException(ProfileErrorCode.MEDIA_NOT_FOUND, "медиа не найдено"));
    }

    public UserProfileMedia requireOwned(UUID userId, UUID mediaId) {
        // Matches on both id and user, so another user's media fails with the same MEDIA_NOT_FOUND
        // as a missing id.
        return repository.findByIdAndUserId(mediaId, userId)
                .filter(m -> m.getStatus() != ProfileMediaStatus.DELETED && m.getDeletedAt() == null)
                .orElseThrow(() -> new ProfileException(ProfileErrorCode.MEDIA_NOT_FOUND, "медиа не найдено"));
    }

    public ProfileMediaDto toDto(UserProfileMedia item, UUID primaryMediaId) {
        return mapper.toDto(item, primaryMediaId, true);
    }

    /** Largest upload accepted for this draft. */
    public long maxUploadBytes(UUID userId, UUID mediaId) {
        // The limit depends only on the draft's media type. The call throws if the draft is not
        // owned by the user or is deleted.
        return maxBytes(requireOwned(userId, mediaId).getMediaType());
    }

    // ------------------------------------------------------------------ upload

    public UserProfileMedia createDraft(UUID userId, ProfileMediaType type, String mimeType, Long sizeBytes,
                                        String checksumSha256, String idemKey) {
        ProfileProperties.Media cfg = properties.getMedia();
        // The feature switch is checked before the user is loaded or any input is validated.
        if (!cfg.isEnabled()) {
            throw new ProfileException(ProfileErrorCode.FORBIDDEN, "медиа профиля выключены");
        }
        profiles.requireUser(userId);
        // A known idempotency key returns the earlier draft as it is. Type, MIME, size and
        // checksum are not checked again, even if they differ from the first call.
        if (idemKey != null && !idemKey.isBlank()) {
            Optional<UserProfileMedia> existing = repository.findFirstByUserIdAndCreateIdemKey(userId, idemKey);
            if (existing.isPresent()) return existing.get();
        }
        // For example, "Image/JPEG; charset=binary" becomes "image/jpeg". A null or blank value is
        // rejected by the next check.
        String mime = normalizeMime(mimeType);
        if (mime == null || !allowedMimes(type).contains(mime)) {
            throw new ProfileException(ProfileErrorCode.MEDIA_TYPE_UNSUPPORTED, "тип файла не поддерживается")
                    .with("mimeType", mimeType).with("allowed", allowedMimes(type));
        }
        // The size is optional. A value of 0 or below yields VALIDATION_FAILED, and a value above
        // the type's limit yields MEDIA_TOO_LARGE. For example, with a 10 MB photo limit, a
        // declared 11 MB fails as too large.
        if (sizeBytes != null && (sizeBytes <= 0 || sizeBytes > maxBytes(type))) {
            throw new ProfileException(sizeBytes <= 0 ? ProfileErrorCode.VALIDATION_FAILED : ProfileErrorCode.MEDIA_TOO_LARGE,
                    "недопустимый размер файла").with("maxBytes", maxBytes(type)).with("actualBytes", sizeBytes);
        }
        // The checksum is accepted in either case with surrounding spaces, and is stored trimmed
        // and lowercased. This lets it compare directly with sha256(), whose HexFormat output is
        // lowercase.
        if (checksumSha256 != null && !checksumSha256.isBlank() && !checksumSha256.trim().matches("(?i)[0-9a-f]{64}")) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "checksumSha256 — 64 hex-знака");
        }
        // The overall item limit applies to every type. Videos also face the separate limit below.
        if (repository.countLiveByUser(userId) >= cfg.getMaxItems()) {
            throw new ProfileException(ProfileErrorCode.MEDIA_LIMIT_EXCEEDED, "достигнут предел медиа")
                    .with("maxItems", cfg.getMaxItems());
        }
        if (type == ProfileMediaType.VIDEO && repository.countLiveByUserAndType(userId, type) >= cfg.getMaxVideos()) {
            throw new ProfileException(ProfileErrorCode.MEDIA_LIMIT_EXCEEDED, "достигнут предел видео")
                    .with("maxVideos", cfg.getMaxVideos());
        }
        Instant now = Instant.now();
        UserProfileMedia draft = UserProfileMedia.builder()
                .userId(userId)
                .mediaType(type)
                .status(ProfileMediaStatus.DRAFT)
                .position(repository.findOwnedByUser(userId).size())
                .contentType(mime)
                .declaredSizeBytes(sizeBytes)
                .checksumSha256(checksumSha256 == null || checksumSha256.isBlank() ? null
                        : checksumSha256.trim().toLowerCase(Locale.ROOT))
                .uploadExpiresAt(now.plusSeconds(cfg.getDraftTtlSeconds()))
                .createIdemKey(idemKey == null || idemKey.isBlank() ? null : idemKey)
                .createdAt(now)
                .updatedAt(now)
                .build();
        // The row is saved before the metric is counted, so a failed save records nothing.
        draft = repository.save(draft);
        metrics.mediaDraftCreated();
        return draft;
    }

    /** Stores the uploaded bytes in the draft; a repeat replaces the previous upload. */
    public UserProfileMedia acceptBytes(UUID userId, UUID mediaId, byte[] bytes, String contentType) {
        UserProfileMedia item = requireOwned(userId, mediaId);
        // Ownership is checked first, then that the item is DRAFT or UPLOADING and its deadline
        // has not passed.
        requireUploadable(item);
        if (bytes == null || bytes.length == 0) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "пустой файл");
        }
        if (bytes.length > maxBytes(item.getMediaType())) {
            throw new ProfileException(ProfileErrorCode.MEDIA_TOO_LARGE, "файл больше допустимого")
                    .with("maxBytes", maxBytes(item.getMediaType())).with("actualBytes", bytes.length);
        }
        // A size declared at draft time must match exactly. The Long is unboxed, so the comparison
        // is numeric.
        if (item.getDeclaredSizeBytes() != null && item.getDeclaredSizeBytes() != bytes.length) {
            throw new ProfileException(ProfileErrorCode.MEDIA_SIZE_MISMATCH, "размер не совпадает с заявленным")
                    .with("declaredBytes", item.getDeclaredSizeBytes()).with("actualBytes", bytes.length);
        }
        // A checksum given at draft time must equal the lowercase hex SHA-256 of the uploaded
        // bytes.
        if (item.getChecksumSha256() != null && !item.getChecksumSha256().equals(sha256(bytes))) {
            throw new ProfileException(ProfileErrorCode.MEDIA_CHECKSUM_MISMATCH, "контрольная сумма не совпадает");
        }
        String mime = normalizeMime(contentType);
        // A missing or generic application/octet-stream type keeps the MIME chosen at draft time.
        // Any other type must be allowed for the item's media type and replaces it.
        if (mime != null && !"application/octet-stream".equals(mime)) {
            if (!allowedMimes(item.getMediaType()).contains(mime)) {
                throw new ProfileException(ProfileErrorCode.MEDIA_TYPE_UNSUPPORTED, "тип файла не поддерживается")
                        .with("mimeType", mime);
            }
            item.setContentType(mime);
        }
        // The old path is kept so its file can be removed, but only after the row points at the
        // new one. If saving fails, the old file is still referenced.
        String previous = item.getStoragePath();
        item.setStoragePath(save(bytes, ".upload"));
        item.setStorageType(FileStorageType.LOCAL.name());
        item.setFileName(Path.of(item.getStoragePath()).getFileName().toString());
        item.setSizeBytes((long) bytes.length);
        item.setStatus(ProfileMediaStatus.UPLOADING);
        // A new upload clears any earlier failure code.
        item.setFailureCode(null);
        item.setUpdatedAt(Instant.now());
        item = repository.save(item);
        deleteQuietly(previous);
        return item;
    }

    /** Processes the uploaded bytes; a READY item is returned as it is. */
    public UserProfileMedia finalizeMedia(UUID userId, UUID mediaId) {
        UserProfileMedia item = requireOwned(userId, mediaId);
        // Finalizing an item that is already READY is a no-op, so repeated calls do not reprocess
        // it.
        if (item.getStatus() == ProfileMediaStatus.READY) return item;
        requireUploadable(item);
        // A DRAFT that has never received bytes cannot be finalized.
        if (item.getStatus() != ProfileMediaStatus.UPLOADING || item.getStoragePath() == null) {
            throw new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "байты ещё не загружены");
        }
        Instant started = Instant.now();
        // PROCESSING is saved before the slow work starts, so the state shows while processing
        // runs.
        item.setStatus(ProfileMediaStatus.PROCESSING);
        item = repository.save(item);
        // The raw upload path is kept so the upload can be deleted once processing has written a
        // different file.
        String raw = item.getStoragePath();
        try {
            byte[] source = load(raw);
            if (item.getMediaType() == ProfileMediaType.PHOTO) {
                // The photo is re-encoded into a new .jpg file. The raw upload stays in place
                // until the item reaches READY.
                ProfileMediaProcessor.Photo photo = processor.normalizePhoto(source, properties.getMedia().getMaxDimension());
                item.setStoragePath(save(photo.jpeg(), ".jpg"));
                item.setContentType("image/jpeg");
                item.setSizeBytes((long) photo.jpeg().length);
                item.setWidth(photo.width());
                item.setHeight(photo.height());
            } else {
                processVideo(item, source);
            }
        } catch (ProfileException e) {
            // When processing is unavailable, the item returns to UPLOADING with its upload
            // intact, so finalize can be called again. Any other ProfileException marks the item
            // FAILED with that code. Both paths save the row and rethrow the exception.
            if (e.code() == ProfileErrorCode.MEDIA_PROCESSING_UNAVAILABLE) {
                // Retryable: the upload stays as it was.
                item.setStatus(ProfileMediaStatus.UPLOADING);
            } else {
                item.setStatus(ProfileMediaStatus.FAILED);
                item.setFailureCode(e.code().name());
                metrics.mediaProcessingFailed();
            }
            item.setUpdatedAt(Instant.now());
            repository.save(item);
            throw e;
        }
        item.setFileName(Path.of(item.getStoragePath()).getFileName().toString());
        // The raw file is deleted only if processing wrote its result to a new path.
        if (!Objects.equals(raw, item.getStoragePath())) deleteQuietly(raw);
        item.setStatus(ProfileMediaStatus.READY);
        item.setFailureCode(null);
        // A finished item no longer carries an upload deadline.
        item.setUploadExpiresAt(null);
        item.setUpdatedAt(Instant.now());
        item = repository.save(item);

        // The user is loaded here to decide the primary item and to emit the event.
        User user = profiles.requireUser(userId);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("mediaId", item.getId().toString());
        payload.put("action", "ready");
        // The first public item to become ready is made primary, but only when the user has none
        // yet. The payload then carries primary=true.
        if (user.getPrimaryMediaId() == null && item.isPublic()) {
            applyPrimary(user, item);
            payload.put("primary", true);
        }
        events.bump(user, ProfileEventService.CHANGE_MEDIA, payload);
        // The measured duration starts before PROCESSING is saved, so it includes the database
        // writes and the processing.
        metrics.mediaFinalized(Duration.between(started, Instant.now()));
        return item;
    }

    /**
     * The processor reads files, not arrays, so the upload is first written to a temporary file.
     * The duration limit is checked before any stripping. The poster is taken from the original
     * input, not from the stripped copy.
     */
    private void processVideo(UserProfileMedia item, byte[] source) {
        ProfileProperties.Media cfg = properties.getMedia();
        Path in = null;
        Path stripped = null;
        try {
            in = Files.createTempFile("profile-video-", ".bin");
            Files.write(in, source);
            ProfileMediaProcessor.VideoProbe probe = processor.probeVideo(in);
            if (probe.durationMs() > cfg.getMaxVideoDurationMs()) {
                throw new ProfileException(ProfileErrorCode.MEDIA_DURATION_EXCEEDED, "видео длиннее допустимого")
                        .with("maxDurationMs", cfg.getMaxVideoDurationMs()).with("durationMs", probe.durationMs());
            }
            byte[] video = source;
            if (cfg.isStripMetadata()) {
                // QuickTime uploads keep a .mov extension, and every other video type is written
                // as .mp4. The same rule is used for the stored file below.
                String ext = "video/quicktime".equals(item.getContentType()) ? ".mov" : ".mp4";
                stripped = Files.createTempFile("profile-video-clean-", ext);
                if (!processor.stripVideoMetadata(in, stripped)) {
                    throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED, "метаданные видео не сняты")
                            .with("stage", "strip");
                }
                video = Files.readAllBytes(stripped);
            }
            item.setStoragePath(save(video, "video/quicktime".equals(item.getContentType()) ? ".mov" : ".mp4"));
            item.setSizeBytes((long) video.length);
            item.setWidth(probe.width());
            item.setHeight(probe.height());
            item.setDurationMs(probe.durationMs());
            // When the processor returns no poster, any earlier poster is kept. A new poster is
            // saved before the previous poster file is deleted.
            byte[] poster = processor.extractPoster(in, cfg.getPreviewSize());
            if (poster != null) {
                String previousPoster = item.getPosterStoragePath();
                item.setPosterStoragePath(save(poster, ".jpg"));
                item.setPosterStorageType(FileStorageType.LOCAL.name());
                item.setPosterFileName(Path.of(item.getPosterStoragePath()).getFileName().toString());
                deleteQuietly(previousPoster);
            }
        } catch (IOException e) {
            // I/O errors on temporary files become MEDIA_PROCESSING_FAILED. finalizeMedia
            // therefore marks the item FAILED rather than leaving it retryable.
            throw new ProfileException(ProfileErrorCode.MEDIA_PROCESSING_FAILED, "видео не обработано", e);
        } finally {
            // Both temporary files are removed on every path. stripped is still null when
            // stripping is off.
            deleteTemp(in);
            deleteTemp(stripped);
        }
    }

    /**
     * Cancelling twice returns the item unchanged. Only in-flight or FAILED items can be
     * cancelled, and anything else, such as READY, is rejected.
     */
    public UserProfileMedia cancel(UUID userId, UUID mediaId) {
        UserProfileMedia item = requireOwned(userId, mediaId);
        if (item.getStatus() == ProfileMediaStatus.CANCELLED) return item;
        if (!item.getStatus().isInFlight() && item.getStatus() != ProfileMediaStatus.FAILED) {
            throw new ProfileException(ProfileErrorCode.MEDIA_INVALID_STATE, "отменить можно только незавершённую загрузку")
                    .with("status", item.getStatus().name());
        }
        // The stored file is removed and the path cleared before the CANCELLED status is saved.
        deleteQuietly(item.getStoragePath());
        item.setStoragePath(null);
        item.setStatus(ProfileMediaStatus.CANCELLED);
        item.setUpdatedAt(Instant.now());
        return repository.save(item);
    }

    /** Every expired draft or unfinished upload is cancelled. */
    @Scheduled(fixedDelayString = "${layers.profile.media.expiry-sweep-ms:300000}",
            initialDelayString = "${layers.profile.media.expiry-sweep-ms:300000}")
    public void expireDrafts() {
        // The timer runs every layers.profile.media.expiry-sweep-ms, by default 300000 ms (five
        // minutes), with the same initial delay. The query decides which rows are expired. Each
        // row is cancelled with the MEDIA_UPLOAD_EXPIRED code and saved one by one.
        List<UserProfileMedia> expired = repository.findExpiredDrafts(Instant.now());
        for (UserProfileMedia item : expired) {
            deleteQuietly(item.getStoragePath());
            item.setStoragePath(null);
            item.setStatus(ProfileMediaStatus.CANCELLED);
            item.setFailureCode(ProfileErrorCode.MEDIA_UPLOAD_EXPIRED.name());
            item.setUpdatedAt(Instant.now());
            repository.save(item);
        }
        // The count is reported even when it is zero.
        metrics.mediaDraftExpired(expired.size());
    }

    // ------------------------------------------------------------------ the set

    /** Deletes an item; deleting a missing or already deleted item is not an error. */
    public void delete(UUID userId, UUID mediaId, Long expectedVersion) {
        User user = profiles.requireUser(userId);
        // The version is checked before the item lookup, so a stale version fails even when the
        // item turns out to be missing.
        profiles.requireVersion(user, expectedVersion);
        // Only the DELETED status is filtered here. A missing or already deleted item returns
        // silently, with no event.
        Optional<UserProfileMedia> found = repository.findByIdAndUserId(mediaId, userId)
                .filter(m -> m.getStatus() != ProfileMediaStatus.DELETED);
        if (found.isEmpty()) return;
        UserProfileMedia item = found.get();
        // READY must be read before the status is overwritten, because it decides later whether an
        // event is sent.
        boolean wasReady = item.getStatus() == ProfileMediaStatus.READY;
        Instant now = Instant.now();
        item.setStatus(ProfileMediaStatus.DELETED);
        item.setDeletedAt(now);
        item.setUpdatedAt(now);
        // The row is marked DELETED before its files are removed. A failed file removal is logged
        // and does not undo the deletion.
        repository.save(item);
        deleteQuietly(item.getStoragePath());
        deleteQuietly(item.getPosterStoragePath());
        // The remaining rows are renumbered 0, 1, 2… so positions have no gaps.
        compactPositions(userId);
        Map<String, Object> payload = new LinkedHashMap<>();
        payload.put("mediaId", mediaId.toString());
        payload.put("action", "deleted");
        // If the deleted item was primary, the first public item becomes primary, or none is left.
        // A LinkedHashMap is used because the payload may then carry a null id, which Map.of would
        // reject.
        if (mediaId.equals(user.getPrimaryMediaId())) {
            UserProfileMedia next = repository.findPublicByUser(userId).stream().findFirst().orElse(null);
            applyPrimary(user, next);
            payload.put("primaryMediaId", next == null ? null : next.getId().toString());
        }
        // An event is sent only if the deleted item was READY or the primary changed. Otherwise
        // the user is just saved.
        if (wasReady || payload.containsKey("primaryMediaId")) {
            events.bump(user, ProfileEventService.CHANGE_MEDIA, payload);
        } else {
            users.save(user);
        }
        metrics.mediaDeleted();
    }

    /** Puts the user's live items in exactly the given order. */
    public void reorder(UUID userId, List<UUID> order, Long expectedVersion) {
        // The version is checked before the order is validated.
        User user = profiles.requireUser(userId);
        profiles.requireVersion(user, expectedVersion);
        List<UserProfileMedia> live = new ArrayList<>();
        for (UserProfileMedia m : repository.findOwnedByUser(userId)) {
            // Only non-terminal items take part. Terminal items keep their old positions.
            if (!m.getStatus().isTerminal()) live.add(m);
        }
        List<String> expected = live.stream().map(m -> m.getId().toString()).sorted().toList();
        List<String> given = order.stream().map(UUID::toString).sorted().toList();
        // The order must be a permutation of the live ids. With live {A, B}, the order [A, A]
        // fails the duplicate-size check and [A] fails the sorted-list comparison.
        if (order.size() != new HashSet<>(order).size() || !expected.equals(given)) {
            throw new ProfileException(ProfileErrorCode.MEDIA_ORDER_MISMATCH, "order должен перечислить весь набор ровно по разу")
                    .with("expected", expected);
        }
        Instant now = Instant.now();
        for (UserProfileMedia m : live) {
            // Each item's index in the list becomes its position. For example, [B, A] gives B
            // position 0 and A position 1.
            m.setPosition(order.indexOf(m.getId()));
            m.setUpdatedAt(now);
        }
        repository.saveAll(live);
        events.bump(user, ProfileEventService.CHANGE_ORDER, Map.of("order", order.stream().map(UUID::toString).toList()));
        metrics.mediaReordered();
    }

    public void setPrimary(UUID userId, UUID mediaId, Long expectedVersion) {
        // The checks run in order: version, ownership, moderation rejection, and public
        // visibility. Only then is the primary switched.
        User user = profiles.requireUser(userId);
        profiles.requireVersion(user, expectedVersion);
        UserProfileMedia item = requireOwned(userId, mediaId);
        if (item.getModerationState() == ProfileModerationState.REJECTED) {
            throw new ProfileException(ProfileErrorCode.MEDIA_MODERATION_REJECTED, "медиа отклонено модерацией");
        }
        if (!item.isPublic()) {
            throw new ProfileException(ProfileErrorCode.MEDIA_INVALID_STATE, "главным может быть только готовое медиа")
                    .with("status", item.getStatus().name());
        }
        // Choosing the current primary again returns early, with no event or metric.
        if (mediaId.equals(user.getPrimaryMediaId())) return;
        applyPrimary(user, item);
        events.bump(user, ProfileEventService.CHANGE_PRIMARY, Map.of("primaryMediaId", mediaId.toString()));
        metrics.mediaPrimaryChanged();
    }

    /** Sets the primary item and points the legacy avatar URL at it (or clears a media avatar URL). */
    private void applyPrimary(User user, UserProfileMedia primary) {
        // A null item clears the primary.
        user.setPrimaryMediaId(primary == null ? null : primary.getId());
        // If the mapper returns no URL, the picture URL is cleared only when it points at profile
        // media. Any other avatar URL is left alone.
        String legacy = mapper.legacyAvatarUrl(primary);
        if (legacy != null) {
            user.setProfilePictureUrl(legacy);
        } else if (user.getProfilePictureUrl() != null && user.getProfilePictureUrl().contains("/v1/profile/media/")) {
            user.setProfilePictureUrl(null);
        }
    }

    /**
     * Renumbers every row findOwnedByUser returns, in its order. For example, rows at positions 0
     * and 2 become 0 and 1.
     */
    private void compactPositions(UUID userId) {
        List<UserProfileMedia> owned = repository.findOwnedByUser(userId);
        for (int i = 0; i < owned.size(); i++) owned.get(i).setPosition(i);
        repository.saveAll(owned);
    }

    // ------------------------------------------------------------------ content

    /** Bytes of a variant: thumbnail, preview, full or poster. */
    public Content content(UserProfileMedia item, String variant) {
        // A null variant means preview. Variant names are trimmed and case-insensitive.
        String v = variant == null ? ProfileMediaMapper.VARIANT_PREVIEW : variant.trim().toLowerCase(Locale.ROOT);
        ProfileProperties.Media cfg = properties.getMedia();
        // The poster is served before the READY check, so an item that is not yet ready can still
        // return its poster.
        if (ProfileMediaMapper.VARIANT_POSTER.equals(v)) {
            if (!item.hasPoster()) {
                throw new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "у медиа нет обложки");
            }
            return new Content(load(item.getPosterStoragePath()), "image/jpeg", item.getMediaVersion());
        }
        if (!List.of(ProfileMediaMapper.VARIANT_THUMBNAIL, ProfileMediaMapper.VARIANT_PREVIEW,
                ProfileMediaMapper.VARIANT_FULL).contains(v)) {
            throw new ProfileException(ProfileErrorCode.VALIDATION_FAILED, "неизвестный вариант: " + variant);
        }
        // Every variant except poster requires READY, and otherwise reports MEDIA_NOT_FOUND.
        if (item.getStatus() != ProfileMediaStatus.READY) {
            throw new ProfileException(ProfileErrorCode.MEDIA_NOT_FOUND, "медиа ещё не готово");
        }
        // For video, full returns the stored file with its own content type. Thumbnail and preview
        // are scaled from the poster.
        if (item.getMediaType() == ProfileMediaType.VIDEO) {
            if (ProfileMediaMapper.VARIANT_FULL.equals(v)) {
                return new Content(load(item.getStoragePath()), item.getContentType(), item.getMediaVersion());
            }
            if (!item.hasPoster()) {
                throw new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "у видео нет обложки");
            }
            byte[] poster = load(item.getPosterStoragePath());
            int size = ProfileMediaMapper.VARIANT_THUMBNAIL.equals(v) ? cfg.getThumbnailSize() : cfg.getPreviewSize();
            return new Content(processor.scale(poster, size), "image/jpeg", item.getMediaVersion());
        }
        // For photos, full is the stored JPEG. The other variants are scaled from it on each
        // request, at the thumbnail or preview size from configuration.
        byte[] full = load(item.getStoragePath());
        if (ProfileMediaMapper.VARIANT_FULL.equals(v)) {
            return new Content(full, "image/jpeg", item.getMediaVersion());
        }
        int size = ProfileMediaMapper.VARIANT_THUMBNAIL.equals(v) ? cfg.getThumbnailSize() : cfg.getPreviewSize();
        return new Content(processor.scale(full, size), "image/jpeg", item.getMediaVersion());
    }

    // ------------------------------------------------------------------ helpers

    private void requireUploadable(UserProfileMedia item) {
        // Only DRAFT and UPLOADING items accept uploads. A null deadline never expires, and a
        // deadline exactly equal to now is still accepted.
        if (item.getStatus() != ProfileMediaStatus.DRAFT && item.getStatus() != ProfileMediaStatus.UPLOADING) {
            throw new ProfileException(ProfileErrorCode.MEDIA_INVALID_STATE, "медиа не принимает загрузку")
                    .with("status", item.getStatus().name());
        }
        if (item.getUploadExpiresAt() != null && item.getUploadExpiresAt().isBefore(Instant.now())) {
            throw new ProfileException(ProfileErrorCode.MEDIA_UPLOAD_EXPIRED, "срок загрузки истёк");
        }
    }

    private long maxBytes(ProfileMediaType type) {
        // Every type other than VIDEO uses the photo limit.
        return type == ProfileMediaType.VIDEO ? properties.getMedia().getMaxVideoBytes()
                : properties.getMedia().getMaxPhotoBytes();
    }

    private List<String> allowedMimes(ProfileMediaType type) {
        // Every type other than VIDEO uses the photo MIME list.
        return type == ProfileMediaType.VIDEO ? properties.getMedia().getVideoMimeTypes()
                : properties.getMedia().getPhotoMimeTypes();
    }

    /**
     * Returns null for null or blank input. Otherwise it drops any parameters after ";", then
     * trims and lowercases the rest.
     */
    private static String normalizeMime(String raw) {
        if (raw == null || raw.isBlank()) return null;
        int semi = raw.indexOf(';');
        return (semi >= 0 ? raw.substring(0, semi) : raw).trim().toLowerCase(Locale.ROOT);
    }

    private String save(byte[] bytes, String extension) {
        try {
            // A storage I/O error becomes INTERNAL. finalizeMedia treats that code as a failure,
            // not as a retryable state.
            return storage.saveFileBytes(bytes, extension, FileStorageType.LOCAL);
        } catch (IOException e) {
            throw new ProfileException(ProfileErrorCode.INTERNAL, "медиа не сохранено", e);
        }
    }

    private byte[] load(String path) {
        // A null path and a file missing from storage both report MEDIA_CONTENT_MISSING.
        if (path == null) {
            throw new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "байтов медиа нет");
        }
        try {
            return storage.loadFileBytes(path).orElseThrow(() ->
                    new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "байтов медиа нет"));
        } catch (IOException e) {
            throw new ProfileException(ProfileErrorCode.MEDIA_CONTENT_MISSING, "байты медиа не читаются", e);
        }
    }

    /**
     * Null paths are skipped, and any exception is only logged with its toString, so cleanup never
     * fails the caller's operation.
     */
    private void deleteQuietly(String path) {
        if (path == null) return;
        try {
            storage.deleteFileBytes(path);
        } catch (Exception e) {
            log.warn("[profile] файл медиа не удалён: {}", e.toString());
        }
    }

    /**
     * Failure to delete a temporary file is ignored.
     */
    private static void deleteTemp(Path path) {
        if (path == null) return;
        try {
            Files.deleteIfExists(path);
        } catch (IOException ignored) {
            // temporary file
        }
    }

    private static String sha256(byte[] bytes) {
        try {
            // The output is lowercase hex, matching the stored checksum. SHA-256 is required on
            // every Java platform, so the catch only wraps the checked exception.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
