/*
 * Stores one row per guest-and-page pair saying that a guest may see a given channel page, along
 * with the page's channel, the request it came from and the time it was granted. The page and user
 * identifiers together form the composite primary key through the nested Key class, so granting
 * the same page to the same user again addresses the same row.
 */
package com.eldanix.channels;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.IdClass;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.io.Serializable;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Доступ гостя к конкретным страницам канала.
 */
@Data
@NoArgsConstructor
@Entity
@Table(name = "channel_page_grant")
@IdClass(ChannelPageGrant.Key.class)
public class ChannelPageGrant {

    /**
     * The UUID is stored as 36-character text through the CHAR JDBC type, and every UUID column in
     * these entities uses the same mapping.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "page_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID pageId;

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    /** Канал, к которому относится страница. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID roomId;

    /** От какой заявки выдано. */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "permission_id", columnDefinition = "CHAR(36)")
    private UUID permissionId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "granted_at", nullable = false)
    private Date grantedAt;

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Key implements Serializable {
        private UUID pageId;
        private UUID userId;
    }
}
