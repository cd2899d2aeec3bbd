/*
 * Mutable bean for editing a comment; it declares no constraints, so any field may be null.
 */
package com.eldanix.payload.request;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class UpdateCommentRequest {
    private String newText;
    private String commentType;
    private String deviceId;
    private List<MentionRef> mentions;
}
