/*
 * Maps a row of the folders table as a workspace item with display, state, ordering and size
 * fields. The system type column holds plain text, written either from a SystemType's code or from
 * a raw string; a named entity graph lets queries fetch the description text.
 */
package com.eldanix.model;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.persistence.NamedAttributeNode;
import jakarta.persistence.NamedEntityGraph;
import jakarta.persistence.Table;

import java.util.Date;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

/**
 * Queries using this graph fetch the TEXT description with the row.
 */
@NamedEntityGraph(name = "Folder.withPayload", attributeNodes = @NamedAttributeNode("description"))
@Entity
@Table(name = "folders")
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
public class Folder extends WorkspaceItem {

    /**
     * Folders from the builder or the no-argument constructor get a random id unless one is set.
     */
    @Id
    @JdbcTypeCode(SqlTypes.CHAR)
    @Column(columnDefinition = "CHAR(36)", nullable = false, unique = true)
    @Builder.Default
    private UUID id = UUID.randomUUID();

    private String icon;

    private String color;

    @Builder.Default
    private boolean pinned = false;

    @Builder.Default
    private boolean archived = false;

    @Builder.Default
    private boolean shared = false;

    private Integer sortOrder;

    /**
     * The column is named item_order because ORDER is a reserved SQL word; it defaults to 0.
     */
    @Column(name = "item_order", nullable = false)
    @Builder.Default
    private int order = 0;

    private Date lastOpened;

    private Long size;

    @Column(columnDefinition = "TEXT")
    private String description;

    /**
     * Set on system folders (a SystemType code such as "disk", or a kind such as "CHANNEL"); null on
     * ordinary folders.
     */
    @Column(name = "system_type", length = 64)
    private String systemType;

    /**
     * Stores the type's code, as system folders are created with.
     */
    public void setSystemType(SystemType systemType) {
        // A null type clears the column.
        this.systemType = systemType == null ? null : systemType.code;
    }

    /**
     * Stores raw values such as "CHANNEL" as given, without checking them against SystemType.
     */
    public void setSystemType(String systemType) {
        this.systemType = systemType;
    }
}
