/*
 * Maps livekit_group_members, linking a user to a room with a role, how the membership began, who
 * added them and when they joined.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "livekit_group_members")
public class GroupMember {

    /**
     * The builder keeps the random UUID default instead of leaving the id null.
     */
    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id = UUID.randomUUID();

    /**
     * Room and user ids are plain nullable UUID columns with no relation mapping.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "user_id", columnDefinition = "CHAR(36)")
    private UUID userId;

    /**
     * Both enums are stored by constant name, so renaming a constant breaks reading rows saved
     * under the old name.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "role", length = 16)
    private GroupMemberRole role;

    @Enumerated(EnumType.STRING)
    @Column(name = "membership_source", length = 32)
    private GroupMembershipSource membershipSource;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "added_by", columnDefinition = "CHAR(36)")
    private UUID addedBy;

    @Column(name = "joined_at")
    private Date joinedAt;
}
