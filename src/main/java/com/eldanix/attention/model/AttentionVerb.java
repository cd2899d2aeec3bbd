/*
 * Verbs stored by name in AttentionFact's 16-character verb column.
 */
package com.eldanix.attention.model;

public enum AttentionVerb {
    RESPOND,
    START,
    REVIEW,
    DECIDE,
    CONTINUE
}
