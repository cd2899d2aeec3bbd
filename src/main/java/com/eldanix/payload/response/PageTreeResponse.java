package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One page of a workspace's page tree with its visible sub-pages.
 */
@Data
@NoArgsConstructor
public class PageTreeResponse {
    private UUID id;
    private String title;
    private String icon;
    private int order;
    private String createdAt;
    private String updatedAt;
    /**
     * Keeps the JSON key "isPublic" instead of the "public" Jackson infers from isPublic().
     */
    @JsonProperty("isPublic")
    private boolean isPublic;
    private boolean shared;
    private List<PageTreeResponse> children;
}
