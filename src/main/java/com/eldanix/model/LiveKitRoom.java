/*
 * Persists a LiveKit room with all its settings: display fields, type and call mode, membership
 * and guest flags, the two direct-message parties and their remote references, network placement,
 * invite, public and guest-call links, avatar, active call, and the AI-processing request. type is
 * read and written through LegacyRoomTypeConverter, while callMode is stored as the enum constant
 * name. effectiveCallMode supplies a value when callMode is null.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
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

import org.hibernate.annotations.DynamicUpdate;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * A LiveKit room: group, DM, invite call or network room, with its invite, public and guest links.
 * Updates write only the changed columns, so the room reconciler's activity flags never overwrite a
 * guest link or setting saved at the same time.
 */
@Entity
@DynamicUpdate
@Table(name = "livekit_rooms",
        uniqueConstraints = @UniqueConstraint(name = "ux_livekit_invite_slug", columnNames = "invite_slug"))
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LiveKitRoom {

    /**
     * The builder gives each new room a random UUID, so the id exists before the first save.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "id", nullable = false, columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "name", length = 255)
    private String name;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    @Column(name = "topic", length = 512)
    private String topic;

    @Column(name = "icon", length = 64)
    private String icon;

    /**
     * This column is separate from name, so the two can hold different values.
     */
    @Column(name = "livekit_room_name", length = 255)
    private String livekitRoomName;

    /**
     * The converter decides how the type is written and read. The column is required and holds at
     * most 16 characters.
     */
    @Convert(converter = LegacyRoomTypeConverter.class)
    @Column(name = "type", nullable = false, length = 16)
    private LiveKitRoomType type;

    /**
     * Stored as the constant name, so renaming a LiveKitCallMode constant makes older rows
     * unreadable. A null column gives a null field.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "call_mode", length = 16)
    private LiveKitCallMode callMode;

    @Column(name = "channel_type", length = 32)
    private String channelType;

    @JdbcTypeCode(SqlTypes.LONGVARCHAR)
    @Column(name = "metadata", columnDefinition = "TEXT")
    private String metadata;

    @Column(name = "active", nullable = false)
    private boolean active;

    @Column(name = "persistent", nullable = false)
    private boolean persistent;

    /**
     * The field is named deleted and the column is_deleted, so Lombok generates isDeleted() and
     * setDeleted().
     */
    @Column(name = "is_deleted", nullable = false)
    private boolean deleted;

    @Column(name = "converted_from_channel", nullable = false)
    private boolean convertedFromChannel;

    @Column(name = "workspace_roster_enabled", nullable = false)
    private boolean workspaceRosterEnabled;

    @Column(name = "members_leave_locked", nullable = false)
    private boolean membersLeaveLocked;

    @Column(name = "guest_access_enabled", nullable = false)
    private boolean guestAccessEnabled;

    /**
     * maxParticipants and emptyTimeoutSec are Integer, not int, so null (no value stored) is kept
     * apart from 0.
     */
    @Column(name = "max_participants")
    private Integer maxParticipants;

    @Column(name = "empty_timeout_sec")
    private Integer emptyTimeoutSec;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "linked_item_id", columnDefinition = "CHAR(36)")
    private UUID linkedItemId;

    @Column(name = "linked_item_type", length = 64)
    private String linkedItemType;

    /**
     * The two direct-message users sit in separate columns, and this entity does not put them in
     * any order.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "dm_user_a", columnDefinition = "CHAR(36)")
    private UUID dmUserA;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "dm_user_b", columnDefinition = "CHAR(36)")
    private UUID dmUserB;

    @Column(name = "dm_remote_ref", length = 255)
    private String dmRemoteRef;

    @Column(name = "dm_remote_node_id", length = 255)
    private String dmRemoteNodeId;

    @Column(name = "dm_remote_org", length = 255)
    private String dmRemoteOrg;

    @Column(name = "channel_network_id", length = 255)
    private String channelNetworkId;

    @Column(name = "channel_home_node_id", length = 255)
    private String channelHomeNodeId;

    /**
     * Unique across all rooms through the ux_livekit_invite_slug constraint, so saving a room with
     * an invite slug already in use fails with a constraint violation.
     */
    @Column(name = "invite_slug", length = 32)
    private String inviteSlug;

    /**
     * These nullable times bound the invite link. This entity does not check them against each
     * other or against the clock.
     */
    @Column(name = "invite_expires_at")
    private Date inviteExpiresAt;

    @Column(name = "invite_starts_at")
    private Date inviteStartsAt;

    @Column(name = "invite_ends_at")
    private Date inviteEndsAt;

    @Column(name = "invite_revoked_at")
    private Date inviteRevokedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "invite_created_by", columnDefinition = "CHAR(36)")
    private UUID inviteCreatedBy;

    @Column(name = "public_slug", length = 64)
    private String publicSlug;

    @Column(name = "public_link_enabled", nullable = false)
    private boolean publicLinkEnabled;

    /**
     * requireApproval is the only boolean here whose builder default is true, so a built room
     * requires approval unless told otherwise. Every other boolean starts false.
     */
    @Column(name = "require_approval", nullable = false)
    @Builder.Default
    private boolean requireApproval = true;

    @Column(name = "guest_call_slug", length = 64)
    private String guestCallSlug;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "avatar_asset_id", columnDefinition = "CHAR(36)")
    private UUID avatarAssetId;

    @Column(name = "avatar_url", length = 1024)
    private String avatarUrl;

    @Column(name = "avatar_thumb_url", length = 1024)
    private String avatarThumbUrl;

    @Column(name = "avatar_preview_url", length = 1024)
    private String avatarPreviewUrl;

    @Column(name = "avatar_version", length = 64)
    private String avatarVersion;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "active_call_session_id", columnDefinition = "CHAR(36)")
    private UUID activeCallSessionId;

    /**
     * Both nullable, and this entity does not keep them in step with activeCallSessionId.
     */
    @Column(name = "last_call_ended_at")
    private Date lastCallEndedAt;

    @Column(name = "ai_processing_requested", nullable = false)
    private boolean aiProcessingRequested;

    @Column(name = "ai_processing_requested_at")
    private Date aiProcessingRequestedAt;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "ai_processing_requested_by", columnDefinition = "CHAR(36)")
    private UUID aiProcessingRequestedBy;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    @Column(name = "ended_at")
    private Date endedAt;

    /** The stored call mode, STANDARD when none was stored. */

    public LiveKitCallMode effectiveCallMode() {

        // Only the returned value falls back; the field itself stays null, so saving the room
        // still writes no call mode.
        return LiveKitCallMode.orStandard(callMode);

    }
}
