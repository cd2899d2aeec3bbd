package com.eldanix.dto;

import java.util.Date;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A note on a milestone, with the milestone's name for listings across a project.
 */
@Data
@NoArgsConstructor
public class MilestoneNoteDTO {
    private UUID id;
    private UUID milestoneId;
    private String milestoneName;
    private UUID projectId;
    private String note;
    private UUID authorId;
    private Date createdAt;
    private Date updatedAt;
}
