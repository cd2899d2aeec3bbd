package com.eldanix.payload.response;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One step of a breadcrumb path. A redacted node shows a masked title and no icon, and its
 * hasChildren is null.
 */
@Data
@NoArgsConstructor
public class BreadcrumbNode {
    private String id;
    private String type;
    private String parentId;
    private String parentType;
    private boolean redacted;
    private String icon;
    private String title;
    private String name;
    private Boolean hasChildren;
}
