package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One favorite as a tree node: the favorited item (or attachment) with its expanded children.
 * favoriteId is the favorite row; id and workspaceItemId are the item.
 */
@Data
@NoArgsConstructor
public class FavoriteItemResponse {
    private UUID favoriteId;
    private UUID id;
    private UUID workspaceItemId;
    private String name;
    private String type;
    private UUID workspaceId;
    private boolean deleted;
    private Date createdAt;
    private Date updated;
    private Long version;
    private UUID parentId;
    private String parentType;
    private boolean publicFlag;
    private String icon;
    private String color;
    private String roleType;
    private String contentType;
    private Long fileSize;
    private String fileName;
    private FolderContentsResponse.AuthorInfo author;
    private List<FavoriteItemResponse> children;
}
