/*
 * Checked IOException for a missing trash object; it keeps the identifier available to callers as
 * well as in the message.
 */
package com.eldanix.exception;

import java.io.IOException;

public class TrashObjectNotFoundException extends IOException {

    private final String identifier;

    public TrashObjectNotFoundException(String identifier) {
        super("Trash object not found: " + identifier);
        this.identifier = identifier;
    }

    public String getIdentifier() {
        return identifier;
    }
}
