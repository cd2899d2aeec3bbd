/*
 * JPA entity storing a crop rectangle for a preview at a named aspect. The unique constraint on
 * preview_id and aspect allows one crop per aspect per preview, so inserting a second row for the
 * same pair fails at the database.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Getter
@Setter
@Entity
@Table(
    name = "preview_crop",
    uniqueConstraints = @UniqueConstraint(name = "uk_preview_crop_preview_aspect", columnNames = {"preview_id", "aspect"})
)
public class PreviewCrop {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    private UUID id;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "preview_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID previewId;

    @Column(nullable = false, length = 16)
    private String aspect;

    // Crop rectangle
    private double x;
    private double y;
    private double w;
    private double h;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false, updatable = false)
    private Date createdAt;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(nullable = false)
    private Date updatedAt;
}
