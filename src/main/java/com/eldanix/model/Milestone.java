/*
 * JPA entity for a project milestone, stored in the milestones table and built on WorkspaceItem.
 * It records the planned and actual start and end dates, a status, an ordering position, a
 * responsible user and a soft-delete flag. UUIDs are kept as 36-character text columns. Lombok
 * generates the accessors, the constructors and a builder that runs through the class hierarchy.
 * The builder defaults mean an object created with builder() gets the same initial id, order,
 * status and deleted values as one created with the no-args constructor.
 */
package com.eldanix.model;

import com.eldanix.payload.MilestoneStatus;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import java.sql.Types;
import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;

@Entity
@Table(name = "milestones")
@Getter
@Setter
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@ToString(callSuper = true, onlyExplicitlyIncluded = true)
public class Milestone extends WorkspaceItem {

    @ToString.Include
    @Id
    @JdbcTypeCode(Types.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @ToString.Include
    @Column(nullable = false, length = 500)
    private String name; // From WorkspaceItem

    @ToString.Include
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "project_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID projectId; // Link to the project this milestone belongs to

    /**
     * ORDER is a reserved SQL word, so the field is mapped to the item_order column.
     */
    @ToString.Include
    @Column(name = "item_order", nullable = false, columnDefinition = "integer default 0")
    @Builder.Default
    private int order = 0;

    /**
     * Stored as the enum constant's name, so a constant name longer than 32 characters would not
     * fit the column.
     */
    @ToString.Include
    @Enumerated(EnumType.STRING)
    @Column(nullable = false, length = 32)
    @Builder.Default
    private MilestoneStatus status = MilestoneStatus.NOT_STARTED;

    /**
     * The plan and fact dates are all nullable, so a milestone can exist with no dates set.
     */
    @ToString.Include
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date_plan")
    private Date startDatePlan;

    @ToString.Include
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "start_date_fact")
    private Date startDateFact;

    @ToString.Include
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date_plan")
    private Date endDatePlan;

    @ToString.Include
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "end_date_fact")
    private Date endDateFact;

    @ToString.Include
    @JdbcTypeCode(Types.CHAR)
    @Column(name = "responsible_user_id", columnDefinition = "CHAR(36)")
    private UUID responsibleUserId;

    @ToString.Include
    @Column(columnDefinition = "TEXT")
    private String description;

    @ToString.Include
    @Column(name = "st_icon")
    private String icon;

    /**
     * This is a soft-delete flag: a deleted row stays in the table with the flag true. The Java
     * initializer and the FALSE column default agree.
     */
    @ToString.Include
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;
}
