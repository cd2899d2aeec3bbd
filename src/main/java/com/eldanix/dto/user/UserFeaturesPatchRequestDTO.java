/*
 * Mutable request holding one optional feature flag.
 */
package com.eldanix.dto.user;

public class UserFeaturesPatchRequestDTO {

    /**
     * Boxed, so it can be null as well as true or false.
     */
    private Boolean smartPasteEnabled;

    public Boolean getSmartPasteEnabled() {
        return smartPasteEnabled;
    }

    public void setSmartPasteEnabled(Boolean smartPasteEnabled) {
        this.smartPasteEnabled = smartPasteEnabled;
    }
}
