/*
 * Pairs an alias with a flag saying whether it is available.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AliasAvailabilityResponse {
    private String alias;
    private boolean isAvailable;
}
