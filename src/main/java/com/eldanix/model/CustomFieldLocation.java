/*
 * Maps the custom_field_locations table, linking a custom field to a location of a given
 * CustomFieldLocationType along with its position there. UUIDs are kept as 36-character text and
 * the builder assigns a random id; createdAt has no default and must be set before saving.
 */
package com.eldanix.model;

import com.eldanix.customfield.CustomFieldLocationType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;
import jakarta.persistence.UniqueConstraint;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * The unique constraint allows at most one row per field and location pair, and the location_id
 * index serves listing all fields placed at one location.
 */
@Entity
@Table(
        name = "custom_field_locations",
        uniqueConstraints = @UniqueConstraint(name = "ux_custom_field_locations_field_location", columnNames = {"field_id", "location_id"}),
        indexes = {
                @Index(name = "idx_custom_field_locations_location", columnList = "location_id")
        }
)
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class CustomFieldLocation {

    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)")
    @Builder.Default
    private UUID id = UUID.randomUUID();

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "field_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID fieldId;

    // Saved by enum constant name within 16 characters, so constant names must stay that short and
    // unchanged.
    @Enumerated(EnumType.STRING)
    @Column(name = "location_type", nullable = false, length = 16)
    private CustomFieldLocationType locationType;

    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(name = "location_id", columnDefinition = "CHAR(36)", nullable = false)
    private UUID locationId;

    // Primitive, so an unset position is stored as 0.
    @Column(name = "order_index", nullable = false)
    private int orderIndex;

    @Column(name = "created_at", nullable = false)
    private Date createdAt;
}
