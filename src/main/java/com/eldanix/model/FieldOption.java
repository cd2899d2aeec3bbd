/*
 * JPA entity for one selectable option of a custom field, stored in field_options and ordered by
 * orderIndex. It links to both a parent and the custom field through UUIDs stored as 36-character
 * text. Rows are soft-deleted through the deleted flag and deletedAt, which holds the epoch while
 * the row is live.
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
@Table(name = "field_options")
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class FieldOption {

    /**
     * Generated when the object is built, so each option has an id before it is first saved.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false)
    private UUID parentId;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, name = "custom_field_id")
    private UUID customFieldId;

    /**
     * The label lives in a column named fllabel, not label.
     */
    @Column(name="fllabel")
    private String label;

    private Long icon;

    private String color;

    /**
     * A primitive int, so an option built without an order gets 0 and may tie with others.
     */
    @Column(name = "order_index")
    private int orderIndex;
    
    /**
     * These three fields carry no column rules, so they may stay null.
     */
    private Long version;
    private Date createdAt;
    private Date updatedAt;

    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is NOT NULL, so new Date(0) fills it until the option is deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);
}
