/*
 * Lombok-generated bean that wraps one tree root node together with its pagination data.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class ItemTreeEnvelopeResponse {
    private ItemTreeNodeResponse root;
    private TreePaginationResponse pagination;
}
