/*
 * Two-valued enum naming alias targets: WORKSPACE or ITEM.
 */
package com.eldanix.model;

public enum PublicAliasType {
    WORKSPACE, ITEM
}
