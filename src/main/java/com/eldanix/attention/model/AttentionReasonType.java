/*
 * Reasons for a fact, stored by name in a 32-character column.
 */
package com.eldanix.attention.model;

public enum AttentionReasonType {
    MENTION,
    ASSIGNED,
    INVITED,
    ACL_CHANGED,
    RISK_INSIGHT
}
