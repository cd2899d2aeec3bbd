/*
 * Keeps one capability profile per workspace, subject type and subject id, with the items on it,
 * and creates the profile on first use. Writes that need a profile, such as setting the headline
 * or adding a user item, go through getOrCreate, so they still succeed for a subject with no
 * profile yet. Items the user adds are stored as CONFIRMED with origin USER. Existing items are
 * moved to CONFIRMED or REJECTED by the shared decide step, which also records who decided and
 * when.
 */
package com.eldanix.service;

import com.eldanix.model.CapabilityItem;
import com.eldanix.model.CapabilityProfile;
import com.eldanix.repository.CapabilityItemRepository;
import com.eldanix.repository.CapabilityProfileRepository;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Service layer: thin glue over CapabilityProfileRepository /
 * CapabilityItemRepository — get-or-create a profile, add a user-authored
 * item, confirm/edit/reject a suggested one. No LLM call here; this class is
 * about applying the user's decision — confirm, edit-and-confirm, or reject —
 * and recording who/when decided.
 */
@Service
public class CapabilityProfileService {

    private final CapabilityProfileRepository profileRepository;
    private final CapabilityItemRepository itemRepository;

    public CapabilityProfileService(CapabilityProfileRepository profileRepository,
                                    CapabilityItemRepository itemRepository) {
        this.profileRepository = profileRepository;
        this.itemRepository = itemRepository;
    }

    /**
     * Returns the profile found by its three-part key unchanged; otherwise it saves a new one with
     * a fresh random id, a separate random public id, and both timestamps set to the same instant.
     */
    @Transactional
    public CapabilityProfile getOrCreate(UUID workspaceId, String subjectType, UUID subjectId) {
        Optional<CapabilityProfile> existing = profileRepository
                .findByWorkspaceIdAndSubjectTypeAndSubjectId(workspaceId, subjectType, subjectId);
        if (existing.isPresent()) return existing.get();
        Date now = new Date();
        CapabilityProfile profile = new CapabilityProfile();
        profile.setId(UUID.randomUUID());
        profile.setWorkspaceId(workspaceId);
        profile.setSubjectType(subjectType);
        profile.setSubjectId(subjectId);
        profile.setPublicId(UUID.randomUUID());
        profile.setCreatedAt(now);
        profile.setUpdatedAt(now);
        return profileRepository.save(profile);
    }

    @Transactional(readOnly = true)
    public Optional<CapabilityProfile> find(UUID workspaceId, String subjectType, UUID subjectId) {
        return profileRepository.findByWorkspaceIdAndSubjectTypeAndSubjectId(workspaceId, subjectType, subjectId);
    }

    @Transactional(readOnly = true)
    public List<CapabilityItem> items(UUID profileId) {
        return itemRepository.findByProfileIdOrderByCreatedAtAsc(profileId);
    }

    /**
     * Creates the profile first if needed, so a headline can be set before any item exists;
     * updatedAt is refreshed on every call, even when the headline does not change.
     */
    @Transactional
    public CapabilityProfile setHeadline(UUID workspaceId, String subjectType, UUID subjectId, String headline) {
        CapabilityProfile profile = getOrCreate(workspaceId, subjectType, subjectId);
        profile.setHeadline(headline);
        profile.setUpdatedAt(new Date());
        return profileRepository.save(profile);
    }

    @Transactional
    public CapabilityItem addUserItem(UUID workspaceId, String subjectType, UUID subjectId,
                                      String kind, String label) {
        // The blank check runs before getOrCreate, so a refused label never creates a profile.
        if (CapabilityLabels.isBlank(label)) {
            throw new IllegalArgumentException("label is blank");
        }
        CapabilityProfile profile = getOrCreate(workspaceId, subjectType, subjectId);
        String normalized = CapabilityLabels.normalize(label);
        // Reuse a non-rejected twin rather than creating a duplicate.
        Optional<CapabilityItem> dup = itemRepository
                .findByProfileIdAndKindAndNormalizedLabel(profile.getId(), kind, normalized).stream()
                .filter(i -> !"REJECTED".equals(i.getStatus()))
                .findFirst();
        // Only a matching item that is not REJECTED is reused, and it is returned as is whatever
        // its status or origin; when every twin is rejected, a new CONFIRMED row is created beside
        // them with the same normalized label.
        if (dup.isPresent()) return dup.get();

        Date now = new Date();
        CapabilityItem item = new CapabilityItem();
        item.setId(UUID.randomUUID());
        item.setProfileId(profile.getId());
        item.setWorkspaceId(workspaceId);
        item.setKind(kind);
        item.setLabel(label.trim());
        item.setNormalizedLabel(normalized);
        item.setStatus("CONFIRMED");
        item.setOrigin("USER");
        item.setCreatedAt(now);
        item.setUpdatedAt(now);
        return itemRepository.save(item);
    }

    @Transactional
    public CapabilityItem confirm(UUID itemId, UUID decidedByUserId) {
        return decide(itemId, "CONFIRMED", decidedByUserId, null);
    }

    /**
     * The blank check runs before the item lookup, so a blank label fails even for an unknown item
     * id.
     */
    @Transactional
    public CapabilityItem confirmEdited(UUID itemId, UUID decidedByUserId, String newLabel) {
        if (CapabilityLabels.isBlank(newLabel)) {
            throw new IllegalArgumentException("label is blank");
        }
        return decide(itemId, "CONFIRMED", decidedByUserId, newLabel.trim());
    }

    @Transactional
    public CapabilityItem reject(UUID itemId, UUID decidedByUserId) {
        return decide(itemId, "REJECTED", decidedByUserId, null);
    }

    /**
     * Loads the item or throws IllegalArgumentException, sets the status and decider, and stamps
     * decidedAt and updatedAt with one instant. Only an edit (non-null newLabel) rewrites the
     * label, recomputes the normalized label and switches the origin to USER; a plain confirm or
     * reject keeps the origin, so an AI draft stays AI. It has no transaction annotation of its
     * own and runs inside the caller's.
     */
    private CapabilityItem decide(UUID itemId, String status, UUID decidedByUserId, String newLabel) {
        CapabilityItem item = itemRepository.findById(itemId)
                .orElseThrow(() -> new IllegalArgumentException("capability item not found: " + itemId));
        item.setStatus(status);
        if (newLabel != null) {
            item.setLabel(newLabel);
            item.setNormalizedLabel(CapabilityLabels.normalize(newLabel));
            item.setOrigin("USER");
        }
        item.setDecidedByUserId(decidedByUserId);
        Date now = new Date();
        item.setDecidedAt(now);
        item.setUpdatedAt(now);
        return itemRepository.save(item);
    }
}
