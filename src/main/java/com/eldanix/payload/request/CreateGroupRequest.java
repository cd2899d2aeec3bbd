/*
 * Request body for creating a group: name, member user ids and icon.
 */
package com.eldanix.payload.request;

import java.util.List;

import lombok.Data;

@Data
public class CreateGroupRequest {
    private String groupName;
    private List<String> userIds;
    private String icon;
}
