package com.eldanix.payload.response;

import java.util.Date;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * An item with its visible children, down to the requested depth.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemHierarchyResponse {
    private String id;
    private String name;
    private String type;
    private Date createdAt;
    private Date updatedAt;
    private boolean deleted;
    private boolean shared;
    private List<ItemHierarchyResponse> children;
}
