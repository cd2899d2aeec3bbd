/*
 * Carries a workspace, adding avatar, icon, metadata and customization strings to the item fields;
 * the init sync reads its workspace field as this type.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkspaceDTO extends WorkspaceItemDTO {
    private String avatarUrl;

    private String icon;

    private String metadata;

    private String customizationAsString;
}
