package com.eldanix.payload.response;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The path from the workspace root down to an item, root first.
 */
@Data
@NoArgsConstructor
public class BreadcrumbsResponse {
    private List<BreadcrumbNode> path;
}
