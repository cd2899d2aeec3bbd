/*
 * Carries one comment with its author, parent reference, soft-delete and resolution state, and
 * timestamps. Replies nest as further comments. Lombok generates the builder, the accessors and
 * both constructors, and Jackson skips JSON fields the class does not declare.
 */
package com.eldanix.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Builder
@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
@JsonIgnoreProperties(ignoreUnknown = true)
public class CommentDTO {
    private UUID id;
    private String text;
    private String parentType;
    private String parentId;
    private UUID authorId;
    private boolean deleted;
    private Long version;
    private Date createdAt;
    private Date updatedAt;
    private Date deletedAt;

    /**
     * Replies use this same type, so a thread can nest to any depth; the no-argument constructor
     * starts with an empty list.
     */
    private List<CommentDTO> children = new ArrayList<>();

    private String resolution;

    private UUID resolvedByUserId;

    private String commentType;

    private Date resolvedAt;

    private boolean edited;

}
