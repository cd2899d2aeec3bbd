/*
 * Request body listing the ids of the tasks to delete, with no validation.
 */
package com.eldanix.payload.request;

import java.util.List;
import java.util.UUID;

import lombok.Data;

@Data
public class BulkTaskDeleteRequest {
    private List<UUID> taskIds;
}
