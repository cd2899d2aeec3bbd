package com.eldanix.dto;

import com.eldanix.customfield.CustomFieldLocationService;
import com.eldanix.model.CustomField;
import com.eldanix.model.FieldOption;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A custom field with its options and the locations it is attached to.
 */
@Data
@NoArgsConstructor
public class CustomFieldWithOptionsDTO {
    private UUID id;
    private String parentType;
    private UUID parentId;
    private UUID workspaceId;
    private String name;
    private String fieldType;
    private String icon;
    private String config;
    private boolean allProjects;
    private int orderIndex;
    private UUID createdBy;
    private Date createdAt;
    private Date updatedAt;
    private Long version;
    private List<FieldOption> options;
    private List<CustomFieldLocationService.Location> locations;

    public CustomFieldWithOptionsDTO(CustomField field, List<FieldOption> options) {
        this.id = field.getId();
        this.parentType = field.getParentType();
        this.parentId = field.getParentId();
        this.workspaceId = field.getWorkspaceId();
        this.name = field.getName();
        this.fieldType = field.getFieldType();
        this.icon = field.getIcon();
        this.config = field.getConfig();
        this.allProjects = field.isAllProjects();
        this.orderIndex = field.getOrderIndex();
        this.createdBy = field.getCreatedBy();
        this.createdAt = field.getCreatedAt();
        this.updatedAt = field.getUpdatedAt();
        this.version = field.getVersion();
        this.options = options;
    }
}
