package com.eldanix.payload;

/**
 * Wire type for a profile picture. A null url is stored as an empty string.
 */
public record ProfilePicture(String url) {

    public ProfilePicture(String url) {
        // The url is never null, so callers can use it without a check.
        this.url = url == null ? "" : url;
    }
}
