/*
 * Finds the workspace id for an entity given its ParentType and id, active when the desktop
 * profile is off. A WORKSPACE id is its own answer; other types go to AuditWorkspaceResolver, and
 * null input or any resolver exception yields null.
 */
package com.eldanix.service;

import com.eldanix.audit.AuditWorkspaceResolver;
import com.eldanix.model.ParentType;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;

@Service
@Profile("!desktop")
@RequiredArgsConstructor
public class ServerWorkspaceContextInferenceService {

    private final AuditWorkspaceResolver workspaceResolver;

    public UUID inferWorkspaceId(ParentType type, UUID entityId) {
        if (type == null || entityId == null) {
            return null;
        }

        if (type == ParentType.WORKSPACE) {
            return entityId;
        }

        try {
            return workspaceResolver.resolveWorkspaceId(type, entityId);
        } catch (Exception ignore) {
            return null;
        }
    }
}
