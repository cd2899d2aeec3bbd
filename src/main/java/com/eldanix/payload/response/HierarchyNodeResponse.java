/*
 * One node of a workspace hierarchy tree, with identity, placement, audit, display and sharing
 * fields. The children field nests nodes of the same type, so the tree can be any depth.
 */
package com.eldanix.payload.response;

import com.eldanix.payload.CoverPictureResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One node of a workspace hierarchy tree. children starts as an empty list that builders add to.
 */
@Data
@NoArgsConstructor
public class HierarchyNodeResponse {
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
    private String systemType;
    private String order;
    private CoverPictureResponse coverPicture;

    private String roleType;
    private boolean shared;
    private List<String> sharedWithUser;
    private List<String> sharedWithGroup;
    private boolean sharedByMe;
    private boolean sharedWithMe;

    /**
     * Starts as a mutable empty list, so nodes can be added right after construction. The no-args
     * constructor is the only one, so every new node begins this way.
     */
    private List<HierarchyNodeResponse> children = new ArrayList<>();
}
