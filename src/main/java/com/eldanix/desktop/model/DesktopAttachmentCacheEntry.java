/*
 * Entity recording one locally stored attachment file, keyed by server, attachment id and version
 * key, with its name, type, size, relative path and download and last-access times. The unique key
 * allows each version to be stored once per server while several versions of one attachment
 * coexist as separate rows. The server plus last-access index serves listing a server's entries
 * oldest-accessed first.
 */
package com.eldanix.desktop.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.sql.Types;
import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "desktop_attachment_cache",
        uniqueConstraints = {
                @UniqueConstraint(name = "uq_dac_server_attachment_version",
                        columnNames = {"server_url", "attachment_id", "version_key"})
        },
        indexes = {
                @Index(name = "idx_dac_server_access", columnList = "server_url,last_access_at"),
                @Index(name = "idx_dac_server_attachment", columnList = "server_url,attachment_id")
        })
@Builder
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class DesktopAttachmentCacheEntry {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(name = "server_url", nullable = false, length = 512)
    private String serverUrl;

    // Stored as CHAR(36), the length of the canonical hyphenated UUID text.
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "attachment_id", nullable = false, columnDefinition = "CHAR(36)")
    private java.util.UUID attachmentId;

    @Column(name = "version_key", nullable = false, length = 64)
    private String versionKey;

    @Column(name = "file_name", nullable = false, length = 512)
    private String fileName;

    @Column(name = "content_type", length = 128)
    private String contentType;

    // Primitive, so a builder that omits it writes 0, not null.
    @Column(name = "bytes", nullable = false)
    private long bytes;

    @Column(name = "relative_path", nullable = false, length = 2048)
    private String relativePath;

    // Non-null with no lifecycle callback here, so callers must set both timestamps before saving.
    @Column(name = "downloaded_at", nullable = false)
    private Instant downloadedAt;

    @Column(name = "last_access_at", nullable = false)
    private Instant lastAccessAt;
}
