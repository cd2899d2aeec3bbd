package com.eldanix.payload.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Size;

import java.util.List;

import lombok.Data;

/**
 * Partial SEO update: null fields are kept, and keys listed in unset are removed (unset wins over
 * a value sent for the same key).
 */
@Data
public class UpdateSeoRequest {
    @Size(max = 255, message = "SEO title cannot exceed 255 characters")
    private String title;
    @Size(max = 1000, message = "SEO description cannot exceed 1000 characters")
    private String description;
    private String image;
    @JsonProperty("site_name")
    @JsonAlias({"siteName", "sitename"})
    private String siteName;
    private Boolean index;
    private List<String> unset;
}
