/*
 * Stores one published desktop build as a JPA entity: the channel, platform and architecture it
 * targets, its version, the download URL, checksums and optional minimum-version limits. The two
 * lifecycle callbacks fill in the identity and the epoch-millisecond timestamps, so a new row can
 * be saved without setting them.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.PrePersist;
import jakarta.persistence.PreUpdate;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter
@Setter
@Entity
@Table(name = "desktop_release")
public class DesktopRelease {

    /**
     * The UUID is bound as character data and kept in its 36-character text form in a CHAR(36)
     * column.
     */
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    @Column(name = "channel", nullable = false, length = 32)
    private String channel;

    @Column(name = "platform", nullable = false, length = 32)
    private String platform;

    @Column(name = "arch", nullable = false, length = 32)
    private String arch;

    @Column(name = "version", nullable = false, length = 128)
    private String version;

    @Column(name = "payload_kind", nullable = false, length = 32)
    private String payloadKind;

    @Column(name = "download_url", nullable = false, length = 1024)
    private String downloadUrl;

    /**
     * The length of 64 fits a hex-encoded SHA-256 digest (32 bytes, two hex digits each), and 32
     * on md5 fits a hex MD5 digest; md5 may be null.
     */
    @Column(name = "sha256", nullable = false, length = 64)
    private String sha256;

    @Column(name = "md5", length = 32)
    private String md5;

    @Column(name = "min_supported_version", length = 128)
    private String minSupportedVersion;

    @Column(name = "min_wrapper_version", length = 128)
    private String minWrapperVersion;

    @Column(name = "release_notes", columnDefinition = "TEXT")
    private String releaseNotes;

    @Column(name = "mandatory", nullable = false)
    private boolean mandatory;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "published_at_ms", nullable = false)
    private Long publishedAtMs;

    @Column(name = "created_at_ms", nullable = false)
    private Long createdAtMs;

    @Column(name = "updated_at_ms", nullable = false)
    private Long updatedAtMs;

    /**
     * A preset id, publishedAtMs or createdAtMs is kept, so a release can be saved with an earlier
     * publish time. updatedAtMs is always overwritten, so on insert it equals the creation time
     * when the other two were left null.
     */
    @PrePersist
    void onCreate() {
        final long now = System.currentTimeMillis();
        if (this.id == null) {
            this.id = UUID.randomUUID();
        }
        if (this.publishedAtMs == null) {
            this.publishedAtMs = now;
        }
        if (this.createdAtMs == null) {
            this.createdAtMs = now;
        }
        this.updatedAtMs = now;
    }

    /**
     * Runs only on updates; the creation and publish times are left as they are.
     */
    @PreUpdate
    void onUpdate() {
        this.updatedAtMs = System.currentTimeMillis();
    }
}
