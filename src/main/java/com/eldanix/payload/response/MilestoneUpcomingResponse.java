/*
 * Lombok bean carrying one page of upcoming milestones with page index, page size and totals;
 * content starts as an empty list.
 */
package com.eldanix.payload.response;

import com.eldanix.dto.MilestoneUpcomingDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class MilestoneUpcomingResponse {
    private List<MilestoneUpcomingDTO> content = new ArrayList<>();
    private int page;
    private int size;
    private int totalPages;
    private long totalElements;
}
