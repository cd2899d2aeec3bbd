/*
 * Maps a row of portfolio_intent_project_link, which ties one hypothesis, named by its required
 * UUID, to a project named either by UUID or by a free-form network id. Both references are plain
 * columns, not entity associations, so this class neither loads nor checks the rows they point to.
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
@Table(name = "portfolio_intent_project_link")
public class PortfolioIntentProjectLink {

    @Id
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID id;

    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "hypothesis_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID hypothesisId;

    /**
     * Both project references are nullable, and nothing here requires that at least one of them be
     * set.
     */
    @JdbcTypeCode(java.sql.Types.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)")
    private UUID projectId;

    @Column(name = "project_network_id", length = 255)
    private String projectNetworkId;

    @Column(name = "contribution_role", length = 64, nullable = false)
    private String contributionRole;

    @Column(name = "strength", length = 16, nullable = false)
    private String strength;

    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "reason", columnDefinition = "TEXT")
    private String reason;

    /**
     * Kept as raw TEXT; nothing in this class parses or validates the list it holds.
     */
    @JdbcTypeCode(Types.LONGVARCHAR)
    @Column(name = "support_event_ids_json", columnDefinition = "TEXT")
    private String supportEventIdsJson;

    @Column(name = "review_status", length = 32, nullable = false)
    private String reviewStatus;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;

    @Column(name = "updated_at", nullable = false)
    private Date updatedAt;
}
