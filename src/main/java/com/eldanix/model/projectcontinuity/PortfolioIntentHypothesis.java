/*
 * Maps one row of the portfolio_intent_hypothesis table to a mutable JPA entity whose getters and
 * setters Lombok generates. Identifier and reference columns hold UUIDs written as 36-character
 * CHAR strings, long prose fields go to TEXT, and the four state columns are free strings of at
 * most 32 characters. No field has a default or a lifecycle callback, so the code that builds an
 * instance must fill the id, title, state columns and both timestamps before saving.
 */
package com.eldanix.model.projectcontinuity;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;

@Getter
@Setter
@Entity
@Table(name = "portfolio_intent_hypothesis")
public class PortfolioIntentHypothesis {

    /**
     * The id has no generator annotation, so it must be assigned before persisting; JdbcTypeCode
     * CHAR makes Hibernate bind the UUID as text rather than as binary.
     */
    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @Column(name = "network_id", length = 255)
    private String networkId;

    /**
     * parentId is a nullable UUID with no relationship mapping, so loading a hypothesis never
     * loads its parent; callers look it up themselves.
     */
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "parent_id", columnDefinition = "CHAR(36)")
    private UUID parentId;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "workspace_id", columnDefinition = "CHAR(36)")
    private UUID workspaceId;

    @Column(name = "working_title", length = 1000, nullable = false)
    private String workingTitle;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "problem_statement", columnDefinition = "TEXT")
    private String problemStatement;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "desired_transformation", columnDefinition = "TEXT")
    private String desiredTransformation;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "expected_outcome", columnDefinition = "TEXT")
    private String expectedOutcome;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "explanation", columnDefinition = "TEXT")
    private String explanation;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "specificity_assessment", columnDefinition = "TEXT")
    private String specificityAssessment;

    /**
     * Boxed Double, so an unset confidence stays null rather than 0.0; the mapping imposes no
     * range on it.
     */
    @Column(name = "confidence")
    private Double confidence;

    @Column(name = "status", length = 32, nullable = false)
    private String status;

    @Column(name = "human_confirmation_status", length = 32, nullable = false)
    private String humanConfirmationStatus;

    @Column(name = "origin", length = 32, nullable = false)
    private String origin;

    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "created_by", columnDefinition = "CHAR(36)")
    private UUID createdBy;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "confirmed_by", columnDefinition = "CHAR(36)")
    private UUID confirmedBy;

    @Column(name = "confirmed_at")
    private Date confirmedAt;

    @Column(name = "superseded_at")
    private Date supersededAt;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
