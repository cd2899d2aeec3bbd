/*
 * Immutable record with one primitive flag, so it is never null.
 */
package com.eldanix.dto.user;

public record UserFeaturesDTO(boolean smartPasteEnabled) {
}
