package com.eldanix.calendar.delegation;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entrusts {@link #ownerId owner}'s calendar to {@link #delegateId delegate}
 * up to {@link #accessLevel} — each side a {@code users.id}, so the
 * relationship is a plain grant between two users, not an ORM association.
 * One row per (owner, delegate): re-granting changes the level in place.
 * Revoking deletes the row — there is no "revoked but remembered" state.
 */
@Entity
@Table(name = "calendar_delegations",
        uniqueConstraints = @UniqueConstraint(
                name = "uk_calendar_delegation_owner_delegate",
                columnNames = {"owner_id", "delegate_id"}))
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class CalendarDelegation {

    // Builder.Default keeps the random id for rows made through the builder, which would otherwise
    // leave it null.
    @Id
    @Builder.Default
    @Column(name = "id")
    private UUID id = UUID.randomUUID();

    @Column(name = "owner_id", nullable = false)
    private UUID ownerId;

    @Column(name = "delegate_id", nullable = false)
    private UUID delegateId;

    // Stored by name, so renaming a constant orphans existing rows, while reordering leaves them
    // readable but changes what covers grants.
    @Enumerated(EnumType.STRING)
    @Column(name = "access_level", length = 32, nullable = false)
    private CalendarAccessLevel accessLevel;

    // The service sets createdAt only when the row is first built and updatedAt on every grant,
    // including re-grants.
    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;
}
