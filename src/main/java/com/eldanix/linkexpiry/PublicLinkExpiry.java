/*
 * A JPA row holding the expiry date of one item's public link, keyed by the item id. A row with
 * closedAt null is active. Setting closedAt marks that the link was taken down, or that a sweep
 * has claimed the row.
 */
package com.eldanix.linkexpiry;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "public_link_expiry")
public class PublicLinkExpiry {

    /**
     * UUIDs are stored as 36-character text in CHAR columns rather than as binary, and the same
     * applies to setBy.
     */
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "item_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID itemId;

    @Column(name = "item_type", length = 16, nullable = false)
    private String itemType;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "expires_at", nullable = false)
    private Date expiresAt;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "set_by", columnDefinition = "CHAR(36)", nullable = false)
    private UUID setBy;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "set_at", nullable = false)
    private Date setAt;

    /**
     * This is the only nullable timestamp here. Null means the row is still pending or active.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "closed_at")
    private Date closedAt;

    /** Свежая (активная, не закрытая) запись — без даты закрытия. */
    public PublicLinkExpiry(UUID itemId, String itemType, Date expiresAt, UUID setBy, Date setAt) {
        this(itemId, itemType, expiresAt, setBy, setAt, null);
    }
}
