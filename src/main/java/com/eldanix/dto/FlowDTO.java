/*
 * Adds graph content and display switches to the common workspace-item fields; equals and hashCode
 * include the inherited fields.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FlowDTO extends WorkspaceItemDTO {
    /**
     * Nodes and edges stay as strings; nothing here parses them.
     */
    private String nodes;

    private String edges;

    private String description;

    private int order;

    private boolean canDuplicate;

    private boolean canCopySelection;

    private boolean showSidebar;

    private boolean showHeader;
}
