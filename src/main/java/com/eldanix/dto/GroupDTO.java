/*
 * Carries a user group with its member user ids, version and soft-delete fields; unknown JSON
 * properties are skipped when reading.
 */
package com.eldanix.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupDTO {
    private UUID id;

    private String name;

    private UUID createdBy;

    private String icon;

    /**
     * Starts as an empty set, so a fresh DTO or JSON without userIds gives an empty set.
     */
    private Set<UUID> userIds = new HashSet<>();

    private Long version;

    private Date createdAt;

    private Date updatedAt;

    private boolean deleted;

    private Date deletedAt;
}
