/*
 * Maps hierarchy_entity, a tree of named nodes linked by parentId. Each node has a type, extra
 * data as text, timestamps and soft-delete fields, plus three sequence numbers for creation,
 * update and deletion.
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
@Table(name = "hierarchy_entity")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class HierarchyEntity {

    /**
     * A random UUID by default, kept by the builder too.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @Column(columnDefinition = "TEXT")
    private String name;

    /**
     * Nullable, so a node may have no parent.
     */
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "parent_id", columnDefinition = "CHAR(36)")
    private UUID parentId;

    /**
     * Upper-cased entity class name, e.g. "FOLDER".
     */
    @Column(length = 32)
    private String type;

    @Column(name = "additional_data", columnDefinition = "TEXT")
    private String additionalData;

    @Column(name = "created_at")
    private Date createdAt;

    @Column(name = "updated_at")
    private Date updatedAt;

    /**
     * Defaults to false in new and built objects; ColumnDefault also gives the generated schema a
     * FALSE default.
     */
    @Column(name = "is_deleted", nullable = false)
    @ColumnDefault("FALSE")
    @Builder.Default
    private boolean deleted = false;

    /**
     * The column is non-null, so the epoch stands in while the row is not deleted.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "deleted_at", nullable = false)
    @Builder.Default
    private Date deletedAt = new Date(0);

    /**
     * createdSeq and updatedSeq are primitive and non-null, so they are 0 unless set, while
     * deletedSeq is a nullable Long.
     */
    @Column(name = "created_seq", nullable = false)
    private long createdSeq;

    @Column(name = "updated_seq", nullable = false)
    private long updatedSeq;

    @Column(name = "deleted_seq")
    private Long deletedSeq;
}
