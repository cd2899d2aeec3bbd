package com.eldanix.payload.request;

import lombok.Data;

/**
 * Optional body of a milestone reopen: a comment saying why.
 */
@Data
public class ReopenMilestoneRequest {
    private String comment;
}
