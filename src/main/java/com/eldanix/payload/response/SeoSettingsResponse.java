package com.eldanix.payload.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * SEO/OpenGraph settings of an item: what is stored, and what is in effect after defaults.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class SeoSettingsResponse {
    private UUID itemId;
    private Seo stored;
    private Seo effective;

    /**
     * Field names follow the stored keys (title, description, image, site_name, index).
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Seo {
        private String title;
        private String description;
        private String image;
        @JsonProperty("site_name")
        private String siteName;
        private Boolean index;
    }
}
