package com.eldanix.model;

/**
 * Who may watch a live session besides its owner.
 */
public enum LiveSessionVisibility {
    PUBLIC,
    WORKSPACE,
    MEMBERS,
    PRIVATE
}
