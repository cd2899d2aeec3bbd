/*
 * Maps one row of capability_item through JPA, keeping kind, status and origin as plain strings
 * taken from the constants below. It points to its profile and workspace by UUID columns rather
 * than mapped relations, so the code that writes it must keep them consistent.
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

/**
 * One structured offer/need/topic entry on a {@link CapabilityProfile}.
 *
 * Kind: OFFER / NEED / TOPIC. Status: DRAFT (a pending suggestion) →
 * CONFIRMED / REJECTED. Origin records who suggested it: AI extraction vs
 * the person typing it.
 */
@Entity
@Table(name = "capability_item")
@Getter
@Setter
public class CapabilityItem {

    /**
     * Each constant fits the 16-character kind, status and origin columns; those columns are not
     * enum-mapped, so any other string would be stored too.
     */
    public static final String KIND_OFFER = "OFFER";
    public static final String KIND_NEED = "NEED";
    public static final String KIND_TOPIC = "TOPIC";

    public static final String STATUS_DRAFT = "DRAFT";
    public static final String STATUS_CONFIRMED = "CONFIRMED";
    public static final String STATUS_REJECTED = "REJECTED";

    public static final String ORIGIN_AI = "AI";
    public static final String ORIGIN_USER = "USER";

    /**
     * No value is generated, so the caller assigns the id before persisting.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "profile_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID profileId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID workspaceId;

    @Column(nullable = false, length = 16)
    private String kind;

    @Column(nullable = false, length = 200)
    private String label;

    /**
     * Stored beside the label with the same 200-character limit; the writer supplies it.
     */
    @Column(name = "normalized_label", nullable = false, length = 200)
    private String normalizedLabel;

    @Column(nullable = false, length = 16)
    private String status;

    @Column(nullable = false, length = 16)
    private String origin;

    @Column(length = 500)
    private String reason;

    /**
     * Nullable, and with no column annotation it maps to a column named confidence.
     */
    private Double confidence;

    /**
     * Both decision fields are nullable, so a DRAFT item can be stored before anyone decides it.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "decided_by_user_id", columnDefinition = "CHAR(36)")
    private UUID decidedByUserId;

    @Column(name = "decided_at")
    private Date decidedAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
