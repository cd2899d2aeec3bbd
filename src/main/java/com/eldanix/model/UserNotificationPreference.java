/*
 * Maps one on/off setting per row in user_notification_preferences, for a user, an optional
 * workspace and an integer category id.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Whether a user receives one notification category, either in one workspace or, with a null
 * workspaceId, everywhere.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "user_notification_preferences")
public class UserNotificationPreference {

    /**
     * Generated by the database on insert (IDENTITY), unlike the UUID ids elsewhere, so it is null
     * before persisting.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID userId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    private int categoryId;

    /**
     * A primitive, so an unset value reads as false.
     */
    private boolean enabled;
}
