/*
 * Holds a comment's text, type, device and mention references, attached to a parent given by type
 * and id, with no validation on any field.
 */
package com.eldanix.payload.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

public class CreateCommentRequest {
    @Getter @Setter private String text;
    @Getter @Setter private String parentType;     // qaysi subresource
    @Getter @Setter private String parentId;
    @Getter @Setter private String commentType;
    @Getter @Setter private String deviceId;
    @Getter @Setter private List<MentionRef> mentions;
}
