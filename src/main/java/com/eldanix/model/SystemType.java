/*
 * Lists the system folder kinds, each carrying a lowercase code; DISK's code builds the root disk
 * name.
 */
package com.eldanix.model;

public enum SystemType {
    DISK("disk"),
    FLOWS("flows"),
    FORMS("forms"),
    PAGES("pages"),
    PROJECTS("projects");

    public final String code;

    SystemType(String code) {
        this.code = code;
    }
}
