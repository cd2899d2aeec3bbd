package com.eldanix.calendar.delegation;

import com.eldanix.model.User;
import com.eldanix.repository.UserRepository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Managed-calendar delegation grants.
 *
 * The central question is "may viewer act on owner's calendar at level X?",
 * answered by {@link #allows}, so callers need not re-derive it themselves.
 */
@Service
@Profile("server")
public class CalendarDelegationService {

    private final CalendarDelegationRepository delegations;
    private final UserRepository users;

    public CalendarDelegationService(CalendarDelegationRepository delegations, UserRepository users) {
        this.delegations = delegations;
        this.users = users;
    }

    /** The caller's grants — the people who may act on their calendar. */
    @Transactional(readOnly = true)
    public List<CalendarDelegationViews.Grant> granted(UUID ownerId) {
        List<CalendarDelegation> rows = delegations.findByOwnerId(ownerId);
        // A delegate whose user row is missing still appears in the list, with null email and
        // name.
        Map<UUID, User> people = peopleOf(rows.stream().map(CalendarDelegation::getDelegateId).toList());
        List<CalendarDelegationViews.Grant> result = new ArrayList<>();
        for (CalendarDelegation row : rows) {
            User person = people.get(row.getDelegateId());
            result.add(new CalendarDelegationViews.Grant(row.getId(), row.getDelegateId(),
                    person == null ? null : person.getEmail(),
                    person == null ? null : person.getName(), row.getAccessLevel()));
        }
        return result;
    }

    /** Calendars others have entrusted to the caller. */
    @Transactional(readOnly = true)
    public List<CalendarDelegationViews.Grant> received(UUID delegateId) {
        List<CalendarDelegation> rows = delegations.findByDelegateId(delegateId);
        Map<UUID, User> people = peopleOf(rows.stream().map(CalendarDelegation::getOwnerId).toList());
        List<CalendarDelegationViews.Grant> result = new ArrayList<>();
        for (CalendarDelegation row : rows) {
            User person = people.get(row.getOwnerId());
            result.add(new CalendarDelegationViews.Grant(row.getId(), row.getOwnerId(),
                    person == null ? null : person.getEmail(),
                    person == null ? null : person.getName(), row.getAccessLevel()));
        }
        return result;
    }

    /**
     * Grant (or update) the level a delegate holds over the caller's calendar,
     * addressed by the delegate's account email. Re-granting changes the level
     * in place.
     */
    @Transactional
    public CalendarDelegationViews.Grant grant(UUID ownerId, String delegateEmail, CalendarAccessLevel level) {
        // Rejects blank input and a missing level before any lookup runs.
        if (delegateEmail == null || delegateEmail.isBlank() || level == null) {
            throw new CalendarDelegationException("DELEGATION_FIELD_INVALID");
        }
        // Trimmed and matched ignoring case, so stray spaces or different capitals still find the
        // same account.
        User delegate = users.findByEmailIgnoreCase(delegateEmail.trim())
                .orElseThrow(() -> new CalendarDelegationException("DELEGATE_NOT_FOUND"));
        // Compares ids after the lookup, so the owner's own address in any case or spacing is
        // still refused.
        if (delegate.getId().equals(ownerId)) {
            // Delegating your own calendar to yourself is a contradiction — you
            // already hold every right over it.
            throw new CalendarDelegationException("DELEGATE_IS_OWNER");
        }
        // Reuses the existing pair row so a re-grant updates the level in place instead of
        // colliding with the unique owner and delegate constraint.
        CalendarDelegation row = delegations.findByOwnerIdAndDelegateId(ownerId, delegate.getId())
                .orElseGet(() -> CalendarDelegation.builder()
                        .ownerId(ownerId)
                        .delegateId(delegate.getId())
                        .createdAt(new Date())
                        .build());
        row.setAccessLevel(level);
        row.setUpdatedAt(new Date());
        CalendarDelegation saved = delegations.save(row);
        // Built from the inputs already in hand, so the response needs no second read of the
        // delegate.
        return new CalendarDelegationViews.Grant(saved.getId(), delegate.getId(),
                delegate.getEmail(), delegate.getName(), level);
    }

    /**
     * Remove a grant — only the owner may revoke it. The delegate cannot strike
     * their own delegation over someone else's calendar.
     */
    @Transactional
    public void revoke(UUID ownerId, UUID delegationId) {
        CalendarDelegation row = delegations.findById(delegationId)
                .orElseThrow(() -> new CalendarDelegationException("DELEGATION_NOT_FOUND"));
        // An unknown id gives 404 before ownership is checked; a delegate trying to revoke their
        // own grant gets 403.
        if (!row.getOwnerId().equals(ownerId)) {
            throw new CalendarDelegationException("DELEGATION_FORBIDDEN");
        }
        delegations.delete(row);
    }

    /**
     * May {@code viewer} act on {@code owner}'s calendar at {@code required}?
     * TRUE for the owner themselves (not a delegation; they hold every right) and
     * for a delegate whose standing level covers the need.
     */
    @Transactional(readOnly = true)
    public boolean allows(UUID ownerId, UUID viewerId, CalendarAccessLevel required) {
        if (ownerId == null || viewerId == null) return false;
        // Checked before any lookup, so the owner passes even when required is null, while a
        // delegate with a null requirement always gets false through covers.
        if (ownerId.equals(viewerId)) return true;
        return delegations.findByOwnerIdAndDelegateId(ownerId, viewerId)
                .map(row -> row.getAccessLevel().covers(required))
                .orElse(false);
    }

    /**
     * The level the viewer holds over each of the given owners, in one query.
     * Owners the viewer has no grant for are simply absent from the result.
     */
    @Transactional(readOnly = true)
    public Map<UUID, CalendarAccessLevel> levelsFor(UUID viewerId, Collection<UUID> ownerIds) {
        if (viewerId == null || ownerIds == null || ownerIds.isEmpty()) return Map.of();
        Map<UUID, CalendarAccessLevel> levels = new HashMap<>();
        // One row per owner and delegate pair, so put never overwrites one owner's level with
        // another grant.
        for (CalendarDelegation row : delegations.findByDelegateIdAndOwnerIdIn(viewerId, ownerIds)) {
            levels.put(row.getOwnerId(), row.getAccessLevel());
        }
        return levels;
    }

    private Map<UUID, User> peopleOf(List<UUID> ids) {
        // Skips the query for an empty list; ids with no user row are simply absent from the map.
        if (ids.isEmpty()) return Map.of();
        Map<UUID, User> people = new HashMap<>();
        users.findAllById(ids).forEach(u -> people.put(u.getId(), u));
        return people;
    }

    static String normalizeEmail(String email) {
        return Optional.ofNullable(email).map(String::trim).map(v -> v.toLowerCase(Locale.ROOT)).orElse("");
    }
}
