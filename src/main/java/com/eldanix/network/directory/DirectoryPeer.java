package com.eldanix.network.directory;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A neighbour directory whose published feed is read through {@link NeighbourDirectoryClient}.
 */
@Entity
@Table(name = "network_directory_peer")
@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class DirectoryPeer {

    /**
     * The UUID is stored as 36-character text, the hyphenated form such as 8-4-4-4-12 digits.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @Column(name = "base_url", length = 512)
    private String baseUrl;

    @Column(name = "label", length = 255)
    private String label;

    @Column(name = "node_id", length = 64)
    private String nodeId;

    /** Where the row came from; "CONFIG" marks a row owned by the configuration. */
    @Column(name = "origin", length = 32)
    private String origin;

    /**
     * Lombok still generates getEnabled(), which returns the raw value and may be null. Use
     * isEnabled() for a plain yes/no test.
     */
    @Column(name = "enabled")
    private Boolean enabled;

    @Column(name = "sync_status", length = 32)
    private String syncStatus;

    @Column(name = "last_sync_at")
    private Date lastSyncAt;

    @Column(name = "last_successful_sync_at")
    private Date lastSuccessfulSyncAt;

    @Column(name = "last_error", length = 500)
    private String lastError;

    @Column(name = "last_card_count")
    private Integer lastCardCount;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /** Treats a {@code null} value as enabled. */
    public boolean isEnabled() {
        // Rows saved without a value therefore count as enabled.
        return enabled == null || enabled;
    }

    /** True when the origin is "CONFIG" (case-insensitive). */
    public boolean fromConfig() {
        return "CONFIG".equalsIgnoreCase(origin);
    }
}
