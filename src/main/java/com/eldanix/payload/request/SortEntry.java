package com.eldanix.payload.request;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Pattern;

import lombok.Data;

/**
 * One sorting entry of TaskListRequest: a task field and a direction. Field names are matched
 * case-insensitively; anything but "asc" sorts descending.
 */
@Data
public class SortEntry {
    @NotBlank(message = "sorting field is required")
    private String field;

    @Pattern(regexp = "(?i)asc|desc", message = "sorting dir must be 'asc' or 'desc'")
    private String dir = "asc";
}
