/*
 * Carries a project: the inherited workspace item fields plus description, external and customer
 * ids, type, owner, flags, status, access type, member ids and a task counter; inherited fields
 * count in equals and hashCode.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.eldanix.payload.ProjectFlags;
import com.eldanix.payload.ProjectStatus;
import com.eldanix.payload.ProjectType;

import java.util.Date;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ProjectDTO extends WorkspaceItemDTO {
    private String description;

    private String color;

    private String imageId;

    private String key;

    private String externalId;

    private String customerId;

    private ProjectType ptype;

    private UUID ownerId;

    private int order;

    private String icon;

    private ProjectFlags flags;

    private String templateId;

    private ProjectStatus status;

    private Date timestamp;

    private String accessType;

    /**
     * Member ids travel as strings here, not as UUIDs as in GroupDTO.
     */
    private Set<String> userIds;

    private Long taskCounter;
}
