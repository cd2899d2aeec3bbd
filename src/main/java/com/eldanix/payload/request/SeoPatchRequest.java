package com.eldanix.payload.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

/**
 * Partial SEO update of an item: null fields are kept, blank strings clear the value. auto
 * switches automatic SEO on or off explicitly.
 */
@Data
public class SeoPatchRequest {
    private String title;
    private String description;
    private String image;
    @JsonProperty("site_name")
    @JsonAlias({"siteName", "sitename"})
    private String siteName;
    private Boolean index;
    private Boolean auto;
}
