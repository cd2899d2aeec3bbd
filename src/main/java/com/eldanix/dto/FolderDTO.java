/*
 * Adds display, state and size fields to the common workspace-item fields; equals and hashCode
 * include the inherited fields, and unknown JSON properties are ignored.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FolderDTO extends WorkspaceItemDTO {
    private String icon;

    private String color;

    private boolean pinned;

    private boolean archived;

    private boolean shared;

    /**
     * Boxed, so a missing value stays null, unlike order below, which falls back to 0.
     */
    private Integer sortOrder;

    private int order;

    private Date lastOpened;

    private Long size;

    private String description;

    /** SystemType code ("disk", ...) or kind ("CHANNEL") of a system folder; null otherwise. */
    private String systemType;
}
