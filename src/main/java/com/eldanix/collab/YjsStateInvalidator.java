/*
 * Under the desktop profile, both invalidate overloads take a doc id and do nothing.
 */
package com.eldanix.collab;

import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("desktop")
public class YjsStateInvalidator {
    public void invalidate(String docId) {}
    public void invalidate(UUID docId) {}
}
