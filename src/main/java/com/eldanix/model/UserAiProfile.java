/*
 * Maps one AI settings row per user in user_ai_profile, keyed by the user's UUID stored as
 * 36-character text; it holds only columns and Lombok accessors.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(name = "user_ai_profile")
public class UserAiProfile {

    /**
     * The user ID is itself the primary key with no generator, so it must be set before saving and
     * limits each user to one profile.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID userId;

    @Column(nullable = false)
    private boolean privileged;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(columnDefinition = "TEXT")
    private String openAiApiKey;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(columnDefinition = "TEXT")
    private String mcpSecretKey;

    /**
     * New instances start enabled, and the column rejects null.
     */
    @Column(name = "smart_paste_enabled", nullable = false)
    private boolean smartPasteEnabled = true;

    private Date createdAt;

    private Date updatedAt;
}
