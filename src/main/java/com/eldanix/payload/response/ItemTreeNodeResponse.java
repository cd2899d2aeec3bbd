package com.eldanix.payload.response;

import com.eldanix.payload.CoverPictureResponse;

import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node of the items tree (workspace, folder, page, project, ..., attachment) with its sharing
 * summary and, for the root, its rendered children.
 */
@Data
@NoArgsConstructor
public class ItemTreeNodeResponse {
    private String id;
    private String type;
    private String title;
    private String name;

    private boolean publicFlag;
    private String accessMethods;

    private String rootId;
    private String publicRootId;
    private String parentId;
    private String parentType;

    private String createdBy;
    private String updatedBy;
    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;

    private String icon;
    private String color;
    /** The item's order as text; empty for items without one. */
    private String order;
    private CoverPictureResponse coverPicture;

    private String roleType;
    private boolean shared;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    private boolean sharedByMe;
    private boolean sharedWithMe;
    private Date sharedAt;

    private Boolean hasChildren;
    private List<ItemTreeNodeResponse> children;
}
