package com.eldanix.network.presence;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * One operator-defined, node-level entry in this node's presence-card "People"
 * list — a contact someone AT THIS node can reach (a receptionist, after-hours line,
 * facilities, front desk). Rendered on the wire as a {@link PrimaryContactCard}.
 */
@Entity
@Table(name = "network_primary_contact")
@Getter @Setter @ToString @EqualsAndHashCode
@NoArgsConstructor @AllArgsConstructor @Builder
public class PrimaryContact {

    /** Stable id of this contact. */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    /** Id of the node that owns this row. */
    @Column(name = "owner_node_id", length = 64)
    private String ownerNodeId;

    /** Role token, e.g. "receptionist", "after_hours", "facilities", "front_desk". */
    @Column(name = "label", length = 64)
    private String label;

    /** Operator-chosen display title (e.g. "Office Reception, Metro HQ"). */
    @Column(name = "display_name", length = 255)
    private String displayName;

    /** Kind of contact advertised. */
    @Column(name = "contact_kind", length = 32)
    private String contactKind;

    /** Human-readable detail/description. */
    @Column(name = "description", columnDefinition = "TEXT")
    private String description;

    /** Address or location string. */
    @Column(name = "address", length = 512)
    private String address;

    /** Action hints (e.g. "Call,Text,Email"). */
    @Column(name = "actions", length = 255)
    private String actions;

    /** Working hours summary. */
    @Column(name = "working_hours", length = 255)
    private String workingHours;

    /** Routing policy token. */
    @Column(name = "routing_policy", length = 32)
    private String routingPolicy;

    /** Manual ordering within the People list. */
    @Column(name = "position")
    private Integer position;

    /**
     * Creation time. The repository uses it to order contacts that share the same position.
     */
    @Column(name = "created_at")
    private Date createdAt;

    /**
     * Last modification time. Nothing in this entity sets this field or createdAt.
     */
    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Set when the contact is retired. Any non-null value makes isActive() false.
     */
    @Column(name = "retired_at")
    private Date retiredAt;

    /**
     * Active means only that retiredAt is null. The timestamp itself is never compared, so a
     * future date still counts as retired.
     */
    public boolean isActive() {
        return this.retiredAt == null;
    }
}
