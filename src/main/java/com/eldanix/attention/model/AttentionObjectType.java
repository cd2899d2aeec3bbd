/*
 * Object kinds a fact can point at, stored by name in AttentionFact.
 */
package com.eldanix.attention.model;

public enum AttentionObjectType {
    WORKSPACE,
    PROJECT,
    PAGE,
    TASK,
    FORM,
    COMMENT,
    FLOW,
    FOLDER,
    ATTACHMENT,
    UNKNOWN
}
