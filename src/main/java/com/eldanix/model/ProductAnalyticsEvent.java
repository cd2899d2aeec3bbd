/*
 * An append-style analytics event row: a required event type and two required time values,
 * optional links to a user, workspace, video and attachment, and a free-form JSON payload kept as
 * text. The indexes pair each common filter with event_ts_ms, so reads are served by time-ranged
 * lookups over these columns. Nothing here sets defaults or timestamps; the caller fills every
 * value before saving.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Each composite index puts the filter column first and event_ts_ms second, so a query filtering
 * on event_type, user_id or workspace_id plus a range on event_ts_ms can use one index.
 */
@Getter
@Setter
@Entity
@Table(
        name = "product_analytics_event",
        indexes = {
                @Index(name = "idx_product_analytics_event_ts", columnList = "event_ts_ms"),
                @Index(name = "idx_product_analytics_event_type_ts", columnList = "event_type,event_ts_ms"),
                @Index(name = "idx_product_analytics_user_ts", columnList = "user_id,event_ts_ms"),
                @Index(name = "idx_product_analytics_workspace_ts", columnList = "workspace_id,event_ts_ms")
        }
)
public class ProductAnalyticsEvent {

    // The id has no generator and must be set by the caller.
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    // The four entity links are all nullable, so an event may reference any subset of them.
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "video_id", columnDefinition = "CHAR(36)")
    private UUID videoId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "attachment_id", columnDefinition = "CHAR(36)")
    private UUID attachmentId;

    @Column(name = "event_type", nullable = false, length = 120)
    private String eventType;

    @Column(name = "source", length = 32)
    private String source;

    @Column(name = "session_id", length = 128)
    private String sessionId;

    @Column(name = "correlation_id", length = 128)
    private String correlationId;

    @Column(name = "state", length = 64)
    private String state;

    @Column(name = "stage", length = 64)
    private String stage;

    // Both time values are required; only event_ts_ms is indexed, so queries by received_at_ms get
    // no index support.
    @Column(name = "event_ts_ms", nullable = false)
    private Long eventTsMs;

    @Column(name = "received_at_ms", nullable = false)
    private Long receivedAtMs;

    // A Boolean wrapper, so this column can hold null as well as true and false.
    @Column(name = "server_event")
    private Boolean serverEvent;

    // Stored as TEXT with no length limit, unlike the bounded string columns above; it is not
    // parsed here.
    @Column(name = "data_json", columnDefinition = "TEXT")
    private String dataJson;
}
