/*
 * Maps the users table to one mutable account entity. It covers credentials, profile and username
 * fields, directory and sign-in identifiers, presence, lifecycle timestamps and marketing
 * attribution. There is no builder, so the field initializers on id, groupIds and the deletion and
 * access fields apply on every new User(). isDeletedOrAccessDisabled folds the two blocking flags
 * into one check.
 */
package com.eldanix.model;

import com.eldanix.username.UsernameDiscoverability;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * An account. Soft deletion (is_deleted) and disabled access (access_disabled) are separate
 * states; both date columns are non-null and hold the epoch while the state is off.
 */
@Getter
@Setter
@NoArgsConstructor
@Entity
@Table(name = "users")
public class User {

    /**
     * Assigned in Java at construction, not by the database, and stored as 36-character text.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    private String name;

    private String email;

    private String password;

    private String nickname;

    private String username;

    /**
     * usernameNormalized and usernameCollapsed are separate stored strings. This entity does not
     * derive them from username; they change only through their setters.
     */
    private String usernameNormalized;

    private String usernameCollapsed;

    private Date usernameChangedAt;

    /**
     * Stored by constant name in up to 32 characters, so renaming an enum constant breaks rows
     * already written.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 32)
    private UsernameDiscoverability usernameDiscoverability;

    private String displayName;

    private String firstName;

    private String lastName;

    @Column(length = 64)
    private String mood;

    private String timeZone;

    private String country;

    private String region;

    private String lang;

    private boolean darkMode;

    @Column(columnDefinition = "TEXT")
    private String metaData;

    @Column(columnDefinition = "TEXT")
    private String profilePictureUrl;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID primaryMediaId;

    private boolean profilePrivate;

    private Date profileSetupCompletedAt;

    private Date profileUpdatedAt;

    private Long profileVersion;

    private boolean twoFactorEnabled;

    private String totpSecret;

    private boolean confirmed;

    private String confirmationUuid;

    private String resetUuid;

    /** The workspace the user last worked in, as its id text. */
    private String activeWorkspaceId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID deviceId;

    /**
     * Loaded eagerly with every User from user_group_ids, one row per group id string of up to 36
     * characters. Because it is a Set, adding the same id twice keeps one entry.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @CollectionTable(name = "user_group_ids", joinColumns = @JoinColumn(name = "user_id"))
    @Column(name = "group_id", length = 36)
    private Set<String> groupIds = new HashSet<>();

    @Column(name = "apple_sub")
    private String appleSub;

    private String directorySource;

    private String directoryExternalId;

    private Date lastSeenAt;

    /**
     * The enum is stored by name in 16 characters, and a null value is allowed.
     */
    @Enumerated(EnumType.STRING)
    @Column(length = 16)
    private LastSeenVisibility lastSeenVisibility;

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    private boolean deleted = false;

    // Epoch marks "not deleted" since the column is non-nullable
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);

    @Column(name = "access_disabled", nullable = false)
    @ColumnDefault("FALSE")
    private boolean accessDisabled = false;

    // Epoch marks "access not disabled" since the column is non-nullable
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "access_disabled_at", nullable = false)
    private Date accessDisabledAt = new Date(0);

    private Date accessEndedAt;

    private Date suspendedAt;

    private Date exportUntil;

    private Date purgeDueAt;

    private Date purgedAt;

    private Date retentionReminderSentAt;

    /** First marketing touch, written only by native SQL (FirstTouch). */
    @Column(name = "first_touch")
    private String firstTouch;

    @Column(name = "gclid")
    private String gclid;

    /**
     * True when either flag is set; for example, deleted false and accessDisabled true gives true.
     * The timestamp columns are not consulted.
     */
    public boolean isDeletedOrAccessDisabled() {
        return deleted || accessDisabled;
    }
}
