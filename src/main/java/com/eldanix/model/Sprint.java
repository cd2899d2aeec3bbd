/*
 * Maps a row of the sprints table as a JPA entity that extends WorkspaceItem, with Lombok getters,
 * setters, a SuperBuilder and both constructors. A sprint holds a name, an optional project
 * reference, a date range, and flags, status and type enums stored by name. It also has an
 * ordering position and soft-delete fields, so a deleted sprint keeps its row and is marked
 * through deleted and deletedAt.
 */
package com.eldanix.model;

import com.eldanix.payload.ProjectFlags;
import com.eldanix.payload.ProjectSprintStatus;
import com.eldanix.payload.ProjectSprintType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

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
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "sprints")

@Getter
@Setter
@ToString(callSuper = true)

@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class Sprint extends WorkspaceItem {
    /**
     * Builder.Default keeps a fresh random UUID when a builder call omits id. The no-args
     * constructor relies on the same field initializer.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();
    private String color;

    @Column(nullable = false, length = 500)
    private String name;
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID projectId;

    @Column(columnDefinition = "TEXT")
    private String description; // Optional description

    /**
     * TemporalType.DATE stores only the calendar date, so any time of day set on startDate or
     * endDate is dropped on save.
     */
    @Temporal(TemporalType.DATE)
    private Date startDate;

    @Temporal(TemporalType.DATE)
    private Date endDate;

    /**
     * EnumType.STRING saves the constant's name, so renaming a constant in ProjectFlags,
     * ProjectSprintStatus or ProjectSprintType stops existing rows from loading.
     */
    @Enumerated(EnumType.STRING)
    private ProjectFlags flags;

    @Enumerated(EnumType.STRING)
    private ProjectSprintStatus status;

    @Enumerated(EnumType.STRING)
    private ProjectSprintType sptype;

    @Temporal(TemporalType.TIMESTAMP)
    private Date updatedAt;
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false; // Track if the item is deleted

    /**
     * The column rejects null, so a sprint that is not deleted carries new Date(0), the epoch,
     * instead. Code that checks for deletion must read deleted, not test deletedAt for null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0); // Timestamp when item was deleted, epoch if not deleted
    @Column(name = "st_icon")
    private String icon;

    /**
     * The field is mapped to item_order, which keeps the SQL reserved word ORDER out of the column
     * name. The builder, the constructor and the column default all start it at 0.
     */
    @Column(name = "item_order", nullable = false, columnDefinition = "integer default 0")
    @Builder.Default
    private int order = 0; // For ordering items
}
