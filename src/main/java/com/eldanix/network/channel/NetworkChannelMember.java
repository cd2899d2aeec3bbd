package com.eldanix.network.channel;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One member of a cross-org channel, pointed at by node and user ref ({@code user:<id>} on that
 * node): one row per (room, node, user). {@code state} is INVITED, ACTIVE or LEFT; a removed
 * member keeps its row with {@code deletedAt} set.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Entity
@Table(name = "network_channel_member", indexes = {
        @Index(name = "idx_network_channel_member_room", columnList = "room_id"),
        @Index(name = "idx_network_channel_member_key", columnList = "room_id, member_node_id, member_ref", unique = true),
        @Index(name = "idx_network_channel_member_ref", columnList = "member_ref, state")})
public class NetworkChannelMember {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** The local channel room (home room, or the mirror on a member's server). */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "room_id", columnDefinition = "CHAR(36)")
    private UUID roomId;

    @Column(name = "member_node_id", length = 64)
    private String memberNodeId;

    /** {@code user:<id>} on the member's node. */
    @Column(name = "member_ref", length = 128)
    private String memberRef;

    @Column(name = "member_org_name", length = 255)
    private String memberOrgName;

    @Column(name = "member_username", length = 255)
    private String memberUsername;

    @Column(name = "member_display_name", length = 255)
    private String memberDisplayName;

    /** OWNER, ADMIN or MEMBER. */
    @Column(name = "role", length = 16)
    private String role;

    /** INVITED, ACTIVE or LEFT. */
    @Column(name = "state", length = 16)
    private String state;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    @Column(name = "deleted_at")
    private Date deletedAt;
}
