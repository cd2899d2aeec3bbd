/*
 * Pairs the update fields inherited from UpdateProjectTaskRequest with a list of target task ids.
 */
package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = false)
public class BulkTaskUpdateRequest extends UpdateProjectTaskRequest {
    private List<UUID> taskIds;
}
