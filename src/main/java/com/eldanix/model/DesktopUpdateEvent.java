/*
 * Records one desktop update event as a JPA entity: the channel, platform and architecture, the
 * current, target and wrapper versions, an event type and status, and optional links to a user and
 * a support report. The persist and update callbacks assign the id and keep the epoch-millisecond
 * timestamps current, in the same way as the release entity but with no publish time.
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
@Table(name = "desktop_update_event")
public class DesktopUpdateEvent {

    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "id", nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id;

    /**
     * Both this column and supportReportId are nullable, so an event can be saved with no user or
     * support report attached; each is stored as 36-character UUID text.
     */
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(Types.CHAR)
    @Column(name = "support_report_id", columnDefinition = "CHAR(36)")
    private UUID supportReportId;

    @Column(name = "channel", nullable = false, length = 32)
    private String channel;

    @Column(name = "platform", nullable = false, length = 32)
    private String platform;

    @Column(name = "arch", nullable = false, length = 32)
    private String arch;

    /**
     * Every version column here is nullable, unlike the release entity's required version, so an
     * event can be saved with any of them unknown.
     */
    @Column(name = "current_version", length = 128)
    private String currentVersion;

    @Column(name = "target_version", length = 128)
    private String targetVersion;

    @Column(name = "wrapper_version", length = 128)
    private String wrapperVersion;

    @Column(name = "event_type", nullable = false, length = 32)
    private String eventType;

    @Column(name = "status", nullable = false, length = 32)
    private String status;

    @Column(name = "server_url", length = 1024)
    private String serverUrl;

    @Column(name = "device_id", length = 128)
    private String deviceId;

    @Column(name = "session_id", length = 128)
    private String sessionId;

    /**
     * A value longer than 4000 characters will not fit this column; longer content would have to
     * go in detailsJson, whose TEXT column has no length set here.
     */
    @Column(name = "message", length = 4000)
    private String message;

    @Column(name = "details_json", columnDefinition = "TEXT")
    private String detailsJson;

    @Column(name = "created_at_ms", nullable = false)
    private Long createdAtMs;

    @Column(name = "updated_at_ms", nullable = false)
    private Long updatedAtMs;

    /**
     * A caller-supplied id or createdAtMs survives the insert, but updatedAtMs is always reset to
     * the current time.
     */
    @PrePersist
    void onCreate() {
        final long now = System.currentTimeMillis();
        if (this.id == null) {
            this.id = UUID.randomUUID();
        }
        if (this.createdAtMs == null) {
            this.createdAtMs = now;
        }
        this.updatedAtMs = now;
    }

    /**
     * Only updatedAtMs moves on later saves.
     */
    @PreUpdate
    void onUpdate() {
        this.updatedAtMs = System.currentTimeMillis();
    }
}
