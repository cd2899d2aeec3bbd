/*
 * Persists one in-app notification for userId. It holds the acting user, workspace, type, a
 * numeric and a named category, priority, display texts, link, target object, params, and read,
 * archived and mention flags. Columns without an explicit name use the default JPA naming.
 * notificationType is read and written through LegacyNotificationTypeConverter.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An in-app notification for one user. priority and notificationCategory hold the constant names
 * of NotificationPriority and NotificationCategory; params is a JSON object of strings.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "notifications")
public class Notification {

    /**
     * The database assigns the id on insert, so it is null until the notification is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID actorUserId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Convert(converter = LegacyNotificationTypeConverter.class)
    @Column(name = "notification_type", length = 64)
    private NotificationType notificationType;

    /**
     * A primitive int stored next to the string notificationCategory. The two are independent, and
     * nothing here keeps them consistent.
     */
    private int category;

    @Column(length = 64)
    private String notificationCategory;

    @Column(length = 32)
    private String priority;

    @Column(columnDefinition = "TEXT")
    private String title;

    @Column(columnDefinition = "TEXT")
    private String description;

    /**
     * The link is stored as TEXT and is not checked here.
     */
    @Column(columnDefinition = "TEXT")
    private String link;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID objectId;

    @Column(columnDefinition = "TEXT")
    private String objectName;

    @Column(columnDefinition = "TEXT")
    private String params;

    @Column(name = "is_read", nullable = false)
    @ColumnDefault("FALSE")
    private boolean read = false;

    @Column(name = "is_archived", nullable = false)
    @ColumnDefault("FALSE")
    private boolean archived = false;

    /**
     * archivedAt is nullable and is not tied to the archived flag by this entity.
     */
    private Date archivedAt;

    @Column(name = "is_mention", nullable = false)
    @ColumnDefault("FALSE")
    private boolean mention = false;

    private Date createdAt;
}
