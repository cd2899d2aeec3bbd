/*
 * Request body carrying two nullable strings for updating a draft.
 */
package com.eldanix.payload.request;

import lombok.Data;

/**
 * Lombok generates the getters, setters, equals, hashCode and toString methods.
 */
@Data
public class UpdateDraftRequest {
    private String draftContent;
    private String draftPlain;
}
