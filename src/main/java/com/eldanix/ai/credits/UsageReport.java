package com.eldanix.ai.credits;

import java.util.List;

/** The workspace's usage broken down by feature and by model; the basis names what the credits
 *  measure. */
public record UsageReport(String basis, List<UsageSlice> byFeature, List<UsageSlice> byModel) {

    /**
     * The two basis values this type defines. Compare them with equals, not identity.
     */
    public static final String BASIS_CHARGED = "charged";
    public static final String BASIS_COST = "cost";
}
