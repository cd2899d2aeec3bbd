package com.eldanix.profile;

import com.eldanix.model.ContactStatus;
import com.eldanix.model.User;
import com.eldanix.repository.ContactRepository;

import java.util.List;
import java.util.UUID;

import org.springframework.stereotype.Component;

/**
 * The viewer's role towards a profile owner, worked out from the owner's account state and the contact
 * rows between the two, and what that role may see and do.
 */
@Component
public class ProfileRelationResolver {

    private final ContactRepository contacts;

    public ProfileRelationResolver(ContactRepository contacts) {
        this.contacts = contacts;
    }

    public ProfileVisibility visibility(UUID viewerId, User owner) {
        if (owner == null || owner.isDeletedOrAccessDisabled()) return ProfileVisibility.DELETED;
        if (owner.getSuspendedAt() != null) return ProfileVisibility.SUSPENDED;
        if (viewerId != null && viewerId.equals(owner.getId())) return ProfileVisibility.SELF;
        if (viewerId == null) {
            return owner.isProfilePrivate() ? ProfileVisibility.RESTRICTED : ProfileVisibility.PUBLIC;
        }
        UUID ownerId = owner.getId();
        if (!contacts.findOwnerIdsWhoBlockedMe(viewerId, List.of(ownerId)).isEmpty()) {
            return ProfileVisibility.BLOCKED;
        }
        if (!contacts.findLinkedUserIdsIBlocked(viewerId, List.of(ownerId)).isEmpty()) {
            return ProfileVisibility.BLOCKED_BY_ME;
        }
        if (contacts.existsAcceptedContactBetween(viewerId, ownerId)) return ProfileVisibility.CONTACT;
        if (owner.isProfilePrivate()) return ProfileVisibility.RESTRICTED;
        if (pending(viewerId, ownerId) || pending(ownerId, viewerId)) return ProfileVisibility.PENDING;
        return ProfileVisibility.PUBLIC;
    }

    /** Roles that may see the owner's public media. */
    public boolean mediaVisible(ProfileVisibility visibility) {
        return switch (visibility) {
            case SELF, CONTACT, PENDING, PUBLIC, FEDERATED -> true;
            default -> false;
        };
    }

    public ProfileCapabilities capabilities(ProfileVisibility visibility) {
        // canEdit, canMessage, canCall, canAddContact, canBlock, canReport, canViewMedia
        return switch (visibility) {
            case SELF -> ProfileCapabilities.own();
            case BLOCKED -> ProfileCapabilities.blocked();
            case BLOCKED_BY_ME -> ProfileCapabilities.blockedByMe();
            case CONTACT -> new ProfileCapabilities(false, true, true, false, true, true, true);
            case PENDING -> new ProfileCapabilities(false, false, false, false, true, true, true);
            case PUBLIC -> new ProfileCapabilities(false, true, false, true, true, true, true);
            case RESTRICTED -> new ProfileCapabilities(false, false, false, true, true, true, false);
            case FEDERATED -> new ProfileCapabilities(false, false, false, true, false, true, true);
            case SUSPENDED, DELETED -> new ProfileCapabilities(false, false, false, false, false, false, false);
        };
    }

    private boolean pending(UUID ownerId, UUID linkedUserId) {
        return contacts.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(ownerId, linkedUserId, ContactStatus.PENDING)
                || contacts.existsByOwnerIdAndLinkedUserIdAndStatusAndDeletedFalse(ownerId, linkedUserId, ContactStatus.REQUESTED);
    }
}
