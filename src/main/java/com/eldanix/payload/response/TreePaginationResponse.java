package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Pagination metadata for offset-based tree pagination.
 * Contains information about pagination state without heavy nested structures.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class TreePaginationResponse {
    private int total; // Total number of items
    private int limit; // Maximum items per page
    private int offset; // Current offset
    /**
     * This flag is stored, not computed from the other fields, so whoever builds this must keep it
     * consistent.
     */
    private boolean hasMore; // Whether there are more pages
}
