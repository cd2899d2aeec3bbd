package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SEO/OpenGraph values of an item. Field names follow the stored keys.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SeoDto {
    private String title;
    private String description;
    private String image;
    @JsonProperty("site_name")
    private String siteName;
    private Boolean index;
}
