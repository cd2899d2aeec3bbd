package com.eldanix.service;

import com.eldanix.model.CapabilityItem;
import com.eldanix.model.CapabilityProfile;
import com.eldanix.model.ConnectIntroductionRequest;
import com.eldanix.repository.CapabilityItemRepository;
import com.eldanix.repository.CapabilityProfileRepository;
import com.eldanix.repository.ConnectIntroductionRequestRepository;
import com.eldanix.repository.ContactRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Suggestions of subjects a given subject should connect to, because they <b>complement</b> it
 * (one NEEDs what the other OFFERs), share a topic, or <b>share</b> a trusted contact.
 *
 * <p>Computed from confirmed capability declarations and accepted contacts; subjects that
 * already have an introduction ({@link ConnectIntroductionRequest}) with the requester are
 * left out.
 */
@Service
public class IntroductionRecommendationService {

    /**
     * Example: one need met, one need served, one shared topic and five shared contacts score 3×2
     * + 1×1 + 1.5×3 = 11.5. The contact cap limits contacts to 4.5 points.
     */
    static final double W_COMPLEMENT    = 3.0;
    static final double W_TOPIC         = 1.0;
    static final double W_SHARED_CONTACT = 1.5;
    static final int    SHARED_CONTACT_CAP = 3;

    private final CapabilityProfileRepository profileRepository;
    private final CapabilityItemRepository itemRepository;
    private final ConnectIntroductionRequestRepository introductionRepository;

    /**
     * Optional bean; when absent, trustedContactsOf returns an empty set and shared contacts never
     * add to the score.
     */
    @Autowired(required = false)
    private ContactRepository contactRepository;

    public IntroductionRecommendationService(
            CapabilityProfileRepository profileRepository,
            CapabilityItemRepository itemRepository,
            ConnectIntroductionRequestRepository introductionRepository) {
        this.profileRepository = profileRepository;
        this.itemRepository = itemRepository;
        this.introductionRepository = introductionRepository;
    }

    /** Sets the optional contact repository directly. */
    void setContactRepository(ContactRepository contactRepository) {
        // Package-private; replaces any injected repository.
        this.contactRepository = contactRepository;
    }

    /**
     * One suggestion, with the grounds that let the person decide.
     * {@code score} is an ordering hint for display, nothing more.
     */
    public record Recommendation(
            String subjectType,
            UUID subjectId,
            UUID publicId,
            double score,
            List<String> grounds,
            List<String> theyCanHelpWith,
            List<String> youCanHelpWith,
            List<String> sharedTopics,
            int sharedContactCount) {}

    @Transactional(readOnly = true)
    public List<Recommendation> recommendFor(UUID workspaceId, String subjectType, UUID subjectId, int limit) {
        Optional<CapabilityProfile> mineOpt = profileRepository
                .findByWorkspaceIdAndSubjectTypeAndSubjectId(workspaceId, subjectType, subjectId);
        // No profile, or a profile with no confirmed OFFER, NEED or TOPIC items, yields an empty
        // list.
        if (mineOpt.isEmpty()) {
            return List.of();
        }
        CapabilityProfile mine = mineOpt.get();
        // Only CONFIRMED items count, on both my side and the candidates' side.
        List<CapabilityItem> myItems = confirmedItems(mine.getId());
        Set<String> myOffers = normalizedOf(myItems, "OFFER");
        Set<String> myNeeds = normalizedOf(myItems, "NEED");
        Set<String> myTopics = normalizedOf(myItems, "TOPIC");
        if (myOffers.isEmpty() && myNeeds.isEmpty() && myTopics.isEmpty()) {
            return List.of();
        }

        // Someone already matched or already proposed is no longer a stranger.
        Set<UUID> excluded = alreadyTouched(workspaceId, subjectId);

        // Shared trusted contacts — resolved once for me, reused for every candidate.
        Set<UUID> myTrustedContacts = trustedContactsOf(subjectType, subjectId);

        // Group all confirmed items by profile in one query instead of N.
        Map<UUID, List<CapabilityItem>> byProfile = new LinkedHashMap<>();
        // Profiles without confirmed items get no entry and are skipped below.
        for (CapabilityItem item : itemRepository.findByWorkspaceIdAndStatus(workspaceId, "CONFIRMED")) {
            byProfile.computeIfAbsent(item.getProfileId(), k -> new ArrayList<>()).add(item);
        }

        List<Recommendation> out = new ArrayList<>();
        for (CapabilityProfile other : profileRepository.findByWorkspaceId(workspaceId)) {
            // Own profile is skipped by profile id, not subject id.
            if (other.getId().equals(mine.getId())) continue;
            // A profile with a null subject id cannot appear in the excluded set, so it is still
            // scored.
            if (other.getSubjectId() != null && excluded.contains(other.getSubjectId())) continue;
            List<CapabilityItem> theirItems = byProfile.getOrDefault(other.getId(), List.of());
            if (theirItems.isEmpty()) continue;

            Recommendation rec = score(mine, other, myItems, myOffers, myNeeds, myTopics,
                    theirItems, myTrustedContacts);
            if (rec != null) out.add(rec);
        }

        // Highest score first; equal scores are ordered by subject id as a string, so output is
        // stable across calls.
        out.sort(Comparator.comparingDouble(Recommendation::score).reversed()
                .thenComparing(Recommendation::subjectId, Comparator.nullsLast(Comparator.comparing(UUID::toString))));
        // subList returns a view backed by out, not a copy; a limit of 0 yields an empty list.
        return out.size() > limit ? out.subList(0, limit) : out;
    }

    /** Scores one candidate; null when there is nothing to propose. */
    private Recommendation score(
            CapabilityProfile mine, CapabilityProfile other,
            List<CapabilityItem> myItems,
            Set<String> myOffers, Set<String> myNeeds, Set<String> myTopics,
            List<CapabilityItem> theirItems,
            Set<UUID> myTrustedContacts) {

        // Labels only for display (the offering side's label wins, the other fills gaps).
        Map<String, String> myLabels = labelIndex(myItems);
        Map<String, String> theirLabels = labelIndex(theirItems);

        Set<String> theirOffers = normalizedOf(theirItems, "OFFER");
        Set<String> theirNeeds = normalizedOf(theirItems, "NEED");
        Set<String> theirTopics = normalizedOf(theirItems, "TOPIC");

        // I NEED what they OFFER.
        List<String> theyCanHelpWith = new ArrayList<>();
        for (String need : myNeeds) {
            // The offering side's label is preferred: theirs here, mine for youCanHelpWith.
            if (theirOffers.contains(need)) theyCanHelpWith.add(displayLabel(need, theirLabels, myLabels));
        }
        // They NEED what I OFFER.
        List<String> youCanHelpWith = new ArrayList<>();
        for (String need : theirNeeds) {
            if (myOffers.contains(need)) youCanHelpWith.add(displayLabel(need, myLabels, theirLabels));
        }
        // Shared topics — a lighter signal.
        List<String> sharedTopics = new ArrayList<>();
        for (String topic : myTopics) {
            if (theirTopics.contains(topic)) sharedTopics.add(displayLabel(topic, myLabels, theirLabels));
        }

        // Shared trusted contacts — only PERSON candidates can have user-linked contacts;
        // for non-person candidates the repository call is skipped entirely.
        int sharedContactCount = 0;
        // With no trusted contacts of my own the intersection must be empty, so the candidate's
        // contacts are not fetched.
        if (!myTrustedContacts.isEmpty()) {
            Set<UUID> theirContacts = trustedContactsOf(other.getSubjectType(), other.getSubjectId());
            Set<UUID> intersection = new HashSet<>(myTrustedContacts);
            intersection.retainAll(theirContacts);
            sharedContactCount = intersection.size();
        }

        int complementMatches = theyCanHelpWith.size() + youCanHelpWith.size();
        double score = W_COMPLEMENT * complementMatches
                + W_TOPIC * sharedTopics.size()
                + W_SHARED_CONTACT * Math.min(sharedContactCount, SHARED_CONTACT_CAP);
        // All weights are positive, so the score is zero exactly when nothing of any kind matched.
        if (score <= 0) return null; // profiles exist but share nothing actionable

        List<String> grounds = new ArrayList<>();
        for (String label : theyCanHelpWith) grounds.add("Вы ищете «" + label + "» — они могут помочь с этим");
        for (String label : youCanHelpWith) grounds.add("Они ищут «" + label + "» — вы можете помочь с этим");
        for (String label : sharedTopics) grounds.add("Общая тема: «" + label + "»");
        if (sharedContactCount > 0) {
            // The singular phrase is used only for exactly one contact; every other count uses the
            // plural phrase.
            grounds.add(sharedContactCount + (sharedContactCount == 1
                    ? " общий доверенный контакт" : " общих доверенных контакта(ов)"));
        }

        return new Recommendation(other.getSubjectType(), other.getSubjectId(), other.getPublicId(),
                score, grounds, theyCanHelpWith, youCanHelpWith, sharedTopics, sharedContactCount);
    }

    private List<CapabilityItem> confirmedItems(UUID profileId) {
        return itemRepository.findByProfileIdAndStatus(profileId, "CONFIRMED");
    }

    private static Set<String> normalizedOf(List<CapabilityItem> items, String kind) {
        // LinkedHashSet keeps first-seen item order, which carries through to the match lists, and
        // collapses repeated normalized labels.
        Set<String> set = new LinkedHashSet<>();
        for (CapabilityItem item : items) {
            if (kind.equals(item.getKind())) set.add(item.getNormalizedLabel());
        }
        return set;
    }

    private static Map<String, String> labelIndex(List<CapabilityItem> items) {
        Map<String, String> map = new LinkedHashMap<>();
        for (CapabilityItem item : items) {
            // When several items share a normalized label, the first item's label is kept.
            map.putIfAbsent(item.getNormalizedLabel(), item.getLabel());
        }
        return map;
    }

    private static String displayLabel(String normalized, Map<String, String> primary, Map<String, String> fallback) {
        String label = primary.get(normalized);
        if (label == null) label = fallback.get(normalized);
        // Falls back to the normalized form when neither side supplies a label.
        return label == null ? normalized : label;
    }

    /** Everyone with an introduction row against me in this workspace (in either direction). */
    private Set<UUID> alreadyTouched(UUID workspaceId, UUID subjectId) {
        Set<UUID> touched = new HashSet<>();
        for (ConnectIntroductionRequest req : introductionRepository
                .findByWorkspaceIdAndFromSubjectIdOrWorkspaceIdAndToSubjectId(
                        workspaceId, subjectId, workspaceId, subjectId)) {
            // Every row counts regardless of status, so declined and withdrawn introductions also
            // exclude the other subject.
            if (subjectId.equals(req.getFromSubjectId())) {
                touched.add(req.getToSubjectId());
            } else {
                touched.add(req.getFromSubjectId());
            }
        }
        return touched;
    }

    /** Trusted (ACCEPTED) linked-user contacts of a subject; empty for non-person subjects. */
    private Set<UUID> trustedContactsOf(String subjectType, UUID subjectId) {
        // Returns empty when the repository is absent, the id is null, or the subject is not a
        // PERSON.
        if (contactRepository == null || subjectId == null || !"PERSON".equals(subjectType)) {
            return Set.of();
        }
        return new HashSet<>(contactRepository.findAcceptedLinkedUserIds(subjectId));
    }
}
