/*
 * Lombok-generated data holder that bundles a breadcrumbs trail with two slices of tree-node
 * responses: the parent's siblings and the current item's children.
 */
package com.eldanix.payload.response;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@AllArgsConstructor
public class ContextBranchResponse {
    private BreadcrumbsResponse breadcrumbs;
    private Slice<ItemTreeNodeResponse> parentSiblings;
    private Slice<ItemTreeNodeResponse> currentChildren;
}
