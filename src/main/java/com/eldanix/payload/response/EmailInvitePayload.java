/*
 * Lombok data class with a builder that pairs an email address with a validity flag.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder
public class EmailInvitePayload {
    private boolean valid;
    private String email;
}
