/*
 * Adds a health value to the inherited milestone fields; equality and hashing include superclass
 * fields.
 */
package com.eldanix.dto;

import com.eldanix.payload.MilestoneHealth;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Data
@EqualsAndHashCode(callSuper = true)
public class MilestoneUpcomingDTO extends MilestoneDTO {
    private MilestoneHealth health;
}
