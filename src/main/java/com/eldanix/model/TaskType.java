/*
 * Maps rows of task_types to a mutable JPA entity made through a Lombok builder or either
 * constructor. UUIDs are stored as text, and deletion state is held in two non-null columns, a
 * flag and a timestamp.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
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

import org.hibernate.annotations.ColumnDefault;
import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "task_types")
@Builder
@NoArgsConstructor
@AllArgsConstructor
@Getter
@Setter
public class TaskType  {

    /**
     * Builder-made instances get a random UUID unless one is given, and the CHAR(36) column holds
     * its hyphenated text form.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(nullable = false)
    private String parentType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    private UUID parentId;

    @Column(nullable = false)
    private String name;

    private String color;
    private String pattern;

    @Column(name = "order_index")
    private int orderIndex;

    @Column(name = "st_icon")
    private String icon;

    private String type;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column allows no null, so a row that was never deleted holds new Date(0), the epoch,
     * here; test deleted rather than null.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Builder.Default
    @Column(name = "deleted_at", nullable = false)
    private Date deletedAt = new Date(0);

    private Long version;

    /**
     * updatable = false leaves this column out of Hibernate UPDATE statements, so changing it on a
     * loaded entity is not saved.
     */
    @Column(nullable = false, updatable = false)
    private Date createdAt;

    @Column(nullable = false)
    private Date updatedAt;
}
