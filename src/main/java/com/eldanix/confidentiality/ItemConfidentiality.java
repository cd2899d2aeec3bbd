package com.eldanix.confidentiality;

import com.eldanix.model.ParentType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.Data;

/**
 * Confidentiality level assigned to a single item, identified by its type and id.
 * New rows start at {@link ConfidentialityLevel#defaultLevel()}.
 */
@Entity
@Table(name = "item_confidentiality")
@Data
public class ItemConfidentiality {

    /**
     * Assigned when the object is constructed, so a new row has its id before it is persisted and
     * never relies on the database to generate one.
     */
    @Id
    @Column(name = "id", columnDefinition = "uuid")
    private UUID id = UUID.randomUUID();

    /**
     * Stored as the enum constant's name, so renaming a ParentType constant orphans existing rows.
     * The name must fit in 64 characters.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "item_type", nullable = false, length = 64)
    private ParentType itemType;

    @Column(name = "item_id", nullable = false, columnDefinition = "uuid")
    private UUID itemId;

    /**
     * Also stored by name and limited to 16 characters. Rows written before a rename no longer
     * map.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "level", nullable = false, length = 16)
    private ConfidentialityLevel level = ConfidentialityLevel.defaultLevel();

    /** User who last set the level. */
    @Column(name = "set_by", columnDefinition = "uuid")
    private UUID setBy;

    @Column(name = "set_at")
    private Date setAt = new Date();

    @Column(name = "reason", length = 500)
    private String reason;
}
