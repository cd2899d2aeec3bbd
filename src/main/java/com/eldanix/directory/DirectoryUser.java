/*
 * Immutable value holding one directory account's identity, enabled state and group names.
 */
package com.eldanix.directory;

import java.util.Set;

/**
 * Sync matches accounts by externalId; enabled false closes access.
 */
public record DirectoryUser(String dn, String externalId, String email, String displayName, boolean enabled, Set<String> groups) { }
