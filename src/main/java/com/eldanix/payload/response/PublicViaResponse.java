package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The public ancestor through which a nested item is viewed ("via <title>").
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class PublicViaResponse {
    private String id;
    private String title;
    /** True when the public root asks for a PIN or OTP. */
    private boolean requiresCode;
}
