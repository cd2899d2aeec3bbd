/*
 * Maps a tag row in the tags table with JPA, with Lombok generating the accessors, constructors
 * and builder. A tag belongs to a parent, given by a required type string and an optional id.
 * Deletion is a flag plus a timestamp rather than row removal.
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
@Table(name = "tags")
@Builder
@NoArgsConstructor @AllArgsConstructor
public class Tag {

    @Id
    @Builder.Default
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Getter @Setter
    private UUID id = UUID.randomUUID();

    @Getter @Setter @Column(nullable = false)
    private String parentType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Getter @Setter
    private UUID parentId;

    @Getter
    @Setter
    @Column(nullable = false)
    private String name;

    @Getter @Setter private String color;
    /**
     * Both columns are renamed from the field names; orderIndex is a primitive, so it defaults to
     * 0 and can never be null.
     */
    @Getter @Setter @Column(name="st_icon") private String  icon;
    @Getter @Setter @Column(name="order_index") private int orderIndex;

    /**
     * The database default and the builder default both leave a new tag undeleted.
     */
    @Getter @Setter
    @ColumnDefault("FALSE")
    @Builder.Default
    @Column(name = "is_deleted", nullable = false)
    private boolean deleted = false;

    /**
     * The column is non-null, so an undeleted tag holds the epoch (new Date(0)) instead of null.
     */
    @Getter @Setter
    @Builder.Default
    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false, name = "deleted_at")
    private Date deletedAt = new Date(0);

    @Getter @Setter private Long version;
    /**
     * Marked non-updatable, so the ORM writes it on insert and leaves it out of later updates.
     */
    @Getter @Setter @Column(nullable = false,updatable=false) private Date createdAt;
    @Getter @Setter @Column(nullable = false) private Date updatedAt;

}
