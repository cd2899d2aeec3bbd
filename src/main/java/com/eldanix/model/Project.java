/*
 * Maps a project row of the projects table on top of WorkspaceItem, with its member user ids kept
 * in the side table project_users. Builders from SuperBuilder give a random UUID id, order 0, an
 * empty LinkedHashSet of user ids and a task counter of 0, so a built project needs none of these
 * set before saving. The customer id arrives either as text or as a number, and both setters end
 * in the same String field.
 */
package com.eldanix.model;

import com.eldanix.payload.ProjectFlags;
import com.eldanix.payload.ProjectType;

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

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "projects")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class Project extends WorkspaceItem {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(columnDefinition = "TEXT")
    private String description;

    private String color;

    private String imageId;

    private String key;

    private String externalId;

    private String customerId;

    @Enumerated(EnumType.STRING)
    private ProjectType prtype;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID ownerId;

    /**
     * The column is item_order because ORDER is a reserved SQL word.
     */
    @Column(name = "item_order", nullable = false)
    @Builder.Default
    private int order = 0;

    private String icon;

    @Enumerated(EnumType.STRING)
    private ProjectFlags flags;

    private String templateId;

    @Enumerated(EnumType.STRING)
    private com.eldanix.payload.ProjectStatus status;

    private Date timestamp;

    private String accessType;

    /**
     * Loaded eagerly by subselect, so for several projects loaded together all member sets come
     * from one extra query over project_users rather than one query each. The LinkedHashSet keeps
     * insertion order in memory and drops a repeated user id.
     */
    @ElementCollection(fetch = FetchType.EAGER)
    @Fetch(FetchMode.SUBSELECT)
    @CollectionTable(name = "project_users", joinColumns = @JoinColumn(name = "project_id"))
    @Column(name = "user_id")
    @Builder.Default
    private Set<String> userIds = new LinkedHashSet<>();

    /**
     * Last number handed out for task keys of this project.
     */
    @Builder.Default
    private Long taskCounter = 0L;

    /**
     * Lombok generates no setter when a method of that name already exists, so the String overload
     * is written out beside the Integer one.
     */
    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    /**
     * Project requests carry the customer id as a number; it is stored as text like the DTO's.
     */
    public void setCustomerId(Integer customerId) {
        // A null number stays null, and 42 is stored as "42".
        this.customerId = customerId == null ? null : customerId.toString();
    }
}
