/*
 * Maps one piece of a user's profile media to a row in user_profile_media. The row carries its
 * lifecycle status, moderation state, ordering slot, the storage location of the main file and of
 * an optional poster, and measured file facts. Objects made through the builder start as DRAFT and
 * APPROVED at position 0 and version 1, with a fresh id and timestamps. isPublic and hasPoster
 * derive visibility and poster presence from these fields alone.
 */
package com.eldanix.profile;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.Instant;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The (user_id, position) index matches the per-user queries ordered by position, and
 * upload_expires_at is indexed for the expired-upload lookup.
 */
@Entity
@Table(name = "user_profile_media", indexes = {
        @Index(name = "idx_profile_media_user", columnList = "user_id,position"),
        @Index(name = "idx_profile_media_status", columnList = "status"),
        @Index(name = "idx_profile_media_expiry", columnList = "upload_expires_at")
})
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class UserProfileMedia {

    // Stored as 36-character text; the builder default generates a random UUID, so callers need
    // not set one before saving.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @Enumerated(EnumType.STRING)
    @Column(name = "media_type", length = 16, nullable = false)
    private ProfileMediaType mediaType;

    // ColumnDefault only shapes generated DDL; objects built here already get DRAFT from the
    // initializer.
    @Enumerated(EnumType.STRING)
    @Column(name = "status", length = 16, nullable = false)
    @Builder.Default
    @ColumnDefault("'DRAFT'")
    private ProfileMediaStatus status = ProfileMediaStatus.DRAFT;

    // Sort key within one user's media; the repository breaks ties by createdAt, so two items at
    // position 0 list oldest first.
    @Column(name = "position", nullable = false)
    @Builder.Default
    @ColumnDefault("0")
    private int position = 0;

    @Column(name = "media_version", nullable = false)
    @Builder.Default
    @ColumnDefault("1")
    private long mediaVersion = 1L;

    @Column(name = "storage_type", length = 16)
    private String storageType;

    @Column(name = "storage_path", columnDefinition = "TEXT")
    private String storagePath;

    @Column(name = "file_name", columnDefinition = "TEXT")
    private String fileName;

    @Column(name = "poster_storage_type", length = 16)
    private String posterStorageType;

    @Column(name = "poster_storage_path", columnDefinition = "TEXT")
    private String posterStoragePath;

    @Column(name = "poster_file_name", columnDefinition = "TEXT")
    private String posterFileName;

    @Column(name = "content_type", length = 100)
    private String contentType;

    @Column(name = "declared_size_bytes")
    private Long declaredSizeBytes;

    @Column(name = "size_bytes")
    private Long sizeBytes;

    @Column(name = "checksum_sha256", length = 64)
    private String checksumSha256;

    @Column(name = "width")
    private Integer width;

    @Column(name = "height")
    private Integer height;

    @Column(name = "duration_ms")
    private Long durationMs;

    @Column(name = "failure_code", length = 64)
    private String failureCode;

    @Enumerated(EnumType.STRING)
    @Column(name = "moderation_state", length = 16, nullable = false)
    @Builder.Default
    @ColumnDefault("'APPROVED'")
    private ProfileModerationState moderationState = ProfileModerationState.APPROVED;

    @Column(name = "upload_expires_at")
    private Instant uploadExpiresAt;

    // Looked up together with userId by findFirstByUserIdAndCreateIdemKey, which returns one row
    // even if several share the key.
    @Column(name = "create_idem_key", length = 190)
    private String createIdemKey;

    // Set when the object is built, not when it is inserted, so an entity built earlier and saved
    // later keeps its build time.
    @Column(name = "created_at", nullable = false)
    @Builder.Default
    private Instant createdAt = Instant.now();

    @Column(name = "updated_at", nullable = false)
    @Builder.Default
    private Instant updatedAt = Instant.now();

    @Column(name = "deleted_at")
    private Instant deletedAt;

    // True only when all three conditions hold, mirroring the filter in the repository's public
    // queries; for example a READY, APPROVED item whose deletedAt is set returns false.
    public boolean isPublic() {
        return status == ProfileMediaStatus.READY
                && moderationState != ProfileModerationState.REJECTED
                && deletedAt == null;
    }

    // A null or whitespace-only posterFileName counts as no poster; the poster path and storage
    // type are not checked.
    public boolean hasPoster() {
        return posterFileName != null && !posterFileName.isBlank();
    }
}
