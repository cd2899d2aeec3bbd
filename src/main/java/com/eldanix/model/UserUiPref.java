/*
 * Keeps per-user UI preferences as key-value rows in user_ui_prefs, one row per user and key.
 * Values are free text in a TEXT column, and the entity does no parsing or checking of them.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Because of the unique user/key constraint, inserting a second row for an existing key fails, so
 * changing a value means modifying the existing row.
 */
@Getter
@Setter
@Entity
@Table(
    name = "user_ui_prefs",
    uniqueConstraints = @UniqueConstraint(name = "ux_user_ui_prefs_pair", columnNames = {"user_id", "pref_key"}),
    indexes = {
        @Index(name = "idx_user_ui_prefs_user", columnList = "user_id")
    }
)
@AllArgsConstructor
@NoArgsConstructor
@Builder
@Data
public class UserUiPref {

    // Builder.Default keeps the random UUID for builder-built instances; without it the builder
    // would leave id null.
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(nullable = false, unique = true, columnDefinition = "CHAR(36)")
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", nullable = false, columnDefinition = "CHAR(36)")
    private UUID userId;

    // Keys are required and capped at 191 characters.
    @Column(name = "pref_key", length = 191, nullable = false)
    private String prefKey;

    // Nullable, so a preference may exist with no value.
    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "pref_value", columnDefinition = "TEXT")
    private String prefValue;

    // Required and not stamped automatically, so callers must set it before saving.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
