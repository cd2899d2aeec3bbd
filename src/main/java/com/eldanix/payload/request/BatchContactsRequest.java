/*
 * Request body carrying a list of contact ids, with a builder and both constructors.
 */
package com.eldanix.payload.request;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class BatchContactsRequest {
    /**
     * Unconstrained, so null or empty lists pass validation.
     */
    private List<String> ids;
}
