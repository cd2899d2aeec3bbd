package com.eldanix.filerequest;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.UUID;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A link through which files can be uploaded into a folder.
 *
 * <p>The code of the link is never stored: only {@code codeHash} is kept.
 *
 * <p>The limits are part of the link: no more than {@code maxFiles} files and
 * no single file beyond {@code maxFileBytes}. Uploads are reserved against the
 * {@code uploadCount} and {@code uploadBytes} counters in one guarded UPDATE
 * (see {@code FileRequestRepository#reserve}), so concurrent uploads compare
 * against one shared counter instead of each reading it and overshooting.
 */
@Entity
@Table(name = "file_request")
@Getter
@Setter
@NoArgsConstructor
@EqualsAndHashCode
@ToString
public class FileRequest {

    /**
     * Stored as the 36-character text form of the UUID rather than as binary. folderId and
     * ownerUserId follow the same rule.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * Unique, so findByCodeHash resolves a code to at most one link. The column is a fixed width
     * of 64 characters.
     */
    @Column(name = "code_hash", nullable = false, unique = true, columnDefinition = "CHAR(64)")
    private String codeHash;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "folder_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID folderId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "owner_user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID ownerUserId;

    @Column(name = "title", length = 160)
    private String title;

    @Column(name = "max_file_bytes", nullable = false)
    private long maxFileBytes;

    @Column(name = "max_files", nullable = false)
    private int maxFiles;

    @Column(name = "allowed_ext", length = 400)
    private String allowedExt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expires_at")
    private Date expiresAt;

    /**
     * Null means active. The folder listing, the active count and reserve only consider links
     * whose revokedAt is null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "revoked_at")
    private Date revokedAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    /**
     * Moved by the bulk UPDATEs in FileRequestRepository, which do not touch loaded entities. An
     * instance read before a reserve or release holds stale counts.
     */
    @Column(name = "upload_count", nullable = false)
    private int uploadCount;

    @Column(name = "upload_bytes", nullable = false)
    private long uploadBytes;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_upload_at")
    private Date lastUploadAt;

}
