package com.eldanix.service;

import com.eldanix.model.MeetingGuest;
import com.eldanix.model.MeetingPerson;
import com.eldanix.repository.MeetingGuestRepository;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A person in a meeting who has no account.
 *
 * A guest is remembered by name within a workspace, can record the
 * invitation issued to them, and is bound to the user who later registers
 * with the invited email.
 */
@Slf4j
@Service
public class MeetingGuestService {

    private final MeetingGuestRepository guestRepository;
    /**
     * Optional: without a directory bean this stays null, and every use below checks for that.
     */
    @Autowired(required = false)
    private MeetingPersonService meetingPersonService;

    public MeetingGuestService(MeetingGuestRepository guestRepository) {
        this.guestRepository = guestRepository;
    }

    void setMeetingPersonService(MeetingPersonService meetingPersonService) {
        this.meetingPersonService = meetingPersonService;
    }

    /**
     * The directory person for this name, or the current id when there is
     * no directory service or it yields no person.
     */
    private UUID personId(UUID workspaceId, String displayName, UUID current) {
        // A missing service and an absent person both keep the id the guest already has.
        if (meetingPersonService == null) return current;
        return meetingPersonService.ensurePerson(workspaceId, displayName)
                .map(MeetingPerson::getId)
                .orElse(current);
    }

    /** Record a named guest, or join an existing one to this meeting. */
    @Transactional
    public java.util.Optional<MeetingGuest> remember(UUID workspaceId, UUID recordingId,
                                                     String displayName) {
        String nameKey = nameKey(displayName);
        if (workspaceId == null || nameKey.isEmpty()) return java.util.Optional.empty();

        // The earliest-created row stands for the name; extra rows are logged, not merged.
        java.util.Optional<MeetingGuest> existing = canonical(
                guestRepository.findByWorkspaceIdAndNameKeyOrderByCreatedAtAsc(workspaceId, nameKey));
        if (existing.isPresent()) {
            MeetingGuest guest = existing.get();
            // The guest keeps the recording id of the meeting it was first recorded in; later
            // meetings only move the last-seen time.
            guest.setLastSeenAt(new Date());
            // The person id is looked up again on every sighting and is only replaced when the
            // directory returns one.
            guest.setPersonId(personId(workspaceId, displayName, guest.getPersonId()));
            return java.util.Optional.of(guestRepository.save(guest));
        }

        MeetingGuest guest = new MeetingGuest();
        guest.setWorkspaceId(workspaceId);
        guest.setRecordingId(recordingId);
        guest.setDisplayName(displayName.trim());
        guest.setNameKey(nameKey);
        guest.setCreatedAt(new Date());
        guest.setLastSeenAt(new Date());
        guest.setOrigin("ASSIGNEE");
        guest.setPersonId(personId(workspaceId, displayName, null));
        MeetingGuest saved = guestRepository.save(guest);
        log.info("Somebody in a meeting is not on the platform. workspaceId={} recordingId={} guestId={}",
                workspaceId, recordingId, saved.getId());
        return java.util.Optional.of(saved);
    }

    /**
     * The user this guest has become, when they have registered. Guest rows
     * for one name that resolve to more than one distinct user are left
     * unresolved rather than guessed.
     */
    public java.util.Optional<UUID> resolvedUser(UUID workspaceId, String displayName) {
        String nameKey = nameKey(displayName);
        if (workspaceId == null || nameKey.isEmpty()) return java.util.Optional.empty();
        List<UUID> users = guestRepository.findByWorkspaceIdAndNameKeyOrderByCreatedAtAsc(
                        workspaceId, nameKey).stream()
                .map(MeetingGuest::getResolvedUserId)
                .filter(Objects::nonNull)
                .distinct()
                .toList();
        // Resolves only when exactly one distinct user is found. Rows bound to A, A and none give
        // A; rows bound to A and B give nothing.
        return users.size() == 1 ? java.util.Optional.of(users.get(0)) : java.util.Optional.empty();
    }

    /** Arm the guest for the registration case, without waiting for one. */
    @Transactional
    public java.util.Optional<MeetingGuest> invited(UUID guestId, String email, UUID invitationId) {
        if (guestId == null || email == null || email.isBlank()) return java.util.Optional.empty();
        return guestRepository.findById(guestId).map(guest -> {
            // Stored trimmed and lower-cased so the registration lookup, which passes a
            // lower-cased email, finds it. A second invitation overwrites the first.
            guest.setInvitedEmail(email.trim().toLowerCase(java.util.Locale.ROOT));
            guest.setInvitationId(invitationId);
            return guestRepository.save(guest);
        });
    }

    /**
     * Called when an account is created. Links every unresolved guest that
     * was invited with this email.
     */
    @Transactional
    public int bindOnRegistration(String email, UUID userId) {
        if (email == null || email.isBlank() || userId == null) return 0;
        // Guests already bound are excluded, so a repeated call does not rebind them to another
        // user.
        List<MeetingGuest> waiting = guestRepository.findByInvitedEmailIgnoreCaseAndResolvedUserIdIsNull(
                email.trim().toLowerCase(Locale.ROOT));
        // With no guest waiting, directory entries are still bound by email before returning.
        if (waiting.isEmpty()) {
            if (meetingPersonService != null) {
                meetingPersonService.bindOnRegistration(email, userId);
            }
            return 0;
        }
        Date now = new Date();
        for (MeetingGuest guest : waiting) {
            guest.setResolvedUserId(userId);
            guest.setResolvedAt(now);
            // Link the guest's directory person to the new account as well.
            if (meetingPersonService != null && guest.getPersonId() != null) {
                meetingPersonService.linkAccount(guest.getPersonId(), userId, null, "REGISTRATION");
            }
        }
        guestRepository.saveAll(waiting);
        // Also bind directory entries by email.
        if (meetingPersonService != null) {
            meetingPersonService.bindOnRegistration(email, userId);
        }
        log.info("A guest registered and their meetings are about them now. userId={} guests={}",
                userId, waiting.size());
        // Counts guests only, not directory entries.
        return waiting.size();
    }

    static String nameKey(String value) {
        return NameKeys.nameKey(value);
    }

    private java.util.Optional<MeetingGuest> canonical(List<MeetingGuest> rows) {
        if (rows.isEmpty()) return java.util.Optional.empty();
        if (rows.size() > 1) {
            log.warn("More than one guest row for one name. workspaceId={} rows={}",
                    rows.get(0).getWorkspaceId(), rows.size());
        }
        return java.util.Optional.of(rows.get(0));
    }
}
