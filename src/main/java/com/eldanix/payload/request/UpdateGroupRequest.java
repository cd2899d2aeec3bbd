package com.eldanix.payload.request;

import java.util.List;

import lombok.Data;

/**
 * Null fields are left unchanged.
 */
@Data
public class UpdateGroupRequest {
    private String groupName;
    private List<String> userIds;
    private String icon;
}
