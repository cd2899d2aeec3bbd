package com.eldanix.service;

import com.eldanix.ai.OpenAiKeyResolver;
import com.eldanix.model.CapabilityItem;
import com.eldanix.model.CapabilityProfile;
import com.eldanix.repository.CapabilityItemRepository;
import com.eldanix.service.CrossMeetingKnowledgeGraphService.KnowledgeThread;
import com.eldanix.service.CrossMeetingKnowledgeGraphService.PersonProfile;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Builds a starter "what can I do / what do I need" card for a person from
 * what the meeting history already says.
 *
 * Source: {@link CrossMeetingKnowledgeGraphService#personProfile} — the
 * person's own statements/decisions/commitments (OFFER candidates), the
 * questions they kept asking (NEED candidates), plus the union of all of
 * them (TOPIC candidates). A keyword needs to come up in at least two
 * distinct threads to count.
 *
 * Every draft item lands with status DRAFT, origin AI, and a human-readable
 * reason.
 *
 * Drafting is heuristic (frequency-ranked content-word extraction) and makes
 * no LLM call.
 */
@Service
public class CapabilityDraftService {

    private static final Logger log = LoggerFactory.getLogger(CapabilityDraftService.class);

    static final String DRAFT_METHOD_VERSION = "connect-draft-local-v1";

    /** At most this many drafts per kind. */
    private static final int MAX_PER_KIND = 8;
    /**
     * Counted in distinct threads, not in word occurrences.
     */
    private static final int MIN_FREQUENCY = 2;
    private static final int MIN_TOKEN_LENGTH = 4;

    private static final Set<String> STOPWORDS = Set.of(
            "this", "that", "with", "from", "have", "will", "should", "would", "about", "there",
            "which", "their", "them", "then", "than", "into", "over", "under", "your", "ours",
            "need", "needs", "want", "wants", "make", "made", "done", "also", "just", "some",
            // Russian
            "того", "этот", "этого", "которые", "которое", "будет", "быть", "надо", "нужно",
            "нужен", "нужна", "нужны", "чтобы", "если", "когда", "потому", "здесь", "там",
            "меня", "тебя", "него", "нее", "нас", "вас", "они", "или", "как", "так", "уже",
            "для", "про", "при", "без", "над", "под", "это", "эта", "эти", "все", "всё"
    );

    private final CrossMeetingKnowledgeGraphService knowledgeGraphService;
    private final CapabilityProfileService profileService;
    private final CapabilityItemRepository itemRepository;

    @Autowired(required = false)
    private OpenAiKeyResolver openAiKeyResolver;

    public CapabilityDraftService(CrossMeetingKnowledgeGraphService knowledgeGraphService,
                                  CapabilityProfileService profileService,
                                  CapabilityItemRepository itemRepository) {
        this.knowledgeGraphService = knowledgeGraphService;
        this.profileService = profileService;
        this.itemRepository = itemRepository;
    }

    // package-private: sets the optional resolver directly (null = disabled).
    void setOpenAiKeyResolver(OpenAiKeyResolver resolver) {
        this.openAiKeyResolver = resolver;
    }

    /**
     * Only reports whether a key exists; drafting itself never uses the resolver.
     */
    public boolean llmRefinementAvailable(UUID userId) {
        return openAiKeyResolver != null && openAiKeyResolver.hasAnyKey(userId, null);
    }

    /**
     * Drafts (or tops up) OFFER/NEED/TOPIC items for a person's capability
     * card, derived entirely from that person's meeting history.
     * Re-running won't duplicate a tag that's already there in any status
     * (DRAFT, CONFIRMED, REJECTED), so rejected tags stay out.
     * Returns only the newly created DRAFT items.
     */
    @Transactional
    public List<CapabilityItem> draftForPerson(UUID workspaceId, UUID userId, UUID personId) {
        // For an unknown person nothing is drafted and no card is created.
        Optional<PersonProfile> profileOpt = knowledgeGraphService.personProfile(personId);
        if (profileOpt.isEmpty()) return List.of();
        PersonProfile profile = profileOpt.get();

        // The card is looked up for userId, while the tags come from personId's meeting history.
        // Because this is get-or-create, a card exists after this call even when nothing gets
        // drafted.
        CapabilityProfile card = profileService.getOrCreate(workspaceId, "PERSON", userId);

        List<Ranked> offers = rank(concat(profile.decisions(), profile.statements(), profile.commitments()));
        List<Ranked> needs = rank(profile.questions());
        // TOPIC reuses every source that OFFER and NEED draw from, so one keyword can be drafted
        // under several kinds; the duplicate check is per kind.
        List<Ranked> topics = rank(concat(
                profile.decisions(), profile.statements(), profile.questions(), profile.commitments()));

        List<CapabilityItem> created = new ArrayList<>();
        created.addAll(persistDrafts(card, workspaceId, "OFFER", offers));
        created.addAll(persistDrafts(card, workspaceId, "NEED", needs));
        created.addAll(persistDrafts(card, workspaceId, "TOPIC", topics));

        log.info("[CapabilityDraftService] drafted {} tags for user {} in workspace {} ({})",
                created.size(), userId, workspaceId, DRAFT_METHOD_VERSION);
        return created;
    }

    @SafeVarargs
    private static List<KnowledgeThread> concat(List<KnowledgeThread>... lists) {
        List<KnowledgeThread> all = new ArrayList<>();
        for (List<KnowledgeThread> list : lists) {
            if (list != null) all.addAll(list);
        }
        return all;
    }

    /** A candidate keyword plus how strongly the source material backs it. */
    private record Ranked(String keyword, int frequency, int weight) {}

    private List<Ranked> rank(List<KnowledgeThread> threads) {
        // Example: a keyword in three threads with meetingCount 2, 0 and 5 ends as frequency 3,
        // weight 2 + 1 + 5 = 8. Insertion order is kept, so ties in weight stay in first-seen
        // order after the stable sort.
        Map<String, int[]> counts = new LinkedHashMap<>(); // keyword -> [threadFrequency, meetingWeightSum]
        for (KnowledgeThread thread : threads) {
            if (thread == null || thread.label() == null) continue;
            // A meetingCount of zero or less still weighs 1.
            int meetingWeight = Math.max(1, thread.meetingCount());
            Set<String> seenInThread = new HashSet<>();
            for (String token : tokenize(thread.label())) {
                if (!seenInThread.add(token)) continue; // one vote per thread, not per repeat of the word within it
                int[] cell = counts.computeIfAbsent(token, k -> new int[2]);
                cell[0]++;
                cell[1] += meetingWeight;
            }
        }
        List<Ranked> ranked = new ArrayList<>();
        for (var e : counts.entrySet()) {
            if (e.getValue()[0] >= MIN_FREQUENCY) {
                ranked.add(new Ranked(e.getKey(), e.getValue()[0], e.getValue()[1]));
            }
        }
        ranked.sort(Comparator.comparingInt(Ranked::weight).reversed());
        return ranked;
    }

    private List<CapabilityItem> persistDrafts(CapabilityProfile card, UUID workspaceId,
                                               String kind, List<Ranked> ranked) {
        List<CapabilityItem> created = new ArrayList<>();
        // The list is sorted by weight descending, so the first entry holds the maximum and
        // confidence is relative to it: weights 8 and 4 give 1.0 and 0.5. Keywords that already
        // exist still count toward this maximum.
        int maxWeight = ranked.isEmpty() ? 1 : Math.max(1, ranked.get(0).weight());
        for (Ranked r : ranked) {
            // Only newly created items count toward the cap; skipped existing tags don't use up a
            // slot.
            if (created.size() >= MAX_PER_KIND) break;
            String normalized = CapabilityLabels.normalize(r.keyword());
            boolean exists = !itemRepository
                    .findByProfileIdAndKindAndNormalizedLabel(card.getId(), kind, normalized)
                    .isEmpty();
            if (exists) continue; // covers DRAFT/CONFIRMED/REJECTED alike — see method doc
            Date now = new Date();
            CapabilityItem item = new CapabilityItem();
            item.setId(UUID.randomUUID());
            item.setProfileId(card.getId());
            item.setWorkspaceId(workspaceId);
            item.setKind(kind);
            item.setLabel(r.keyword());
            item.setNormalizedLabel(normalized);
            item.setStatus("DRAFT");
            item.setOrigin("AI");
            item.setReason("Повторялось в " + r.frequency() + " обсуждениях");
            item.setConfidence(Math.min(1.0, (double) r.weight() / maxWeight));
            item.setCreatedAt(now);
            item.setUpdatedAt(now);
            created.add(itemRepository.save(item));
        }
        return created;
    }

    private List<String> tokenize(String text) {
        List<String> out = new ArrayList<>();
        // Lowercasing with Locale.ROOT keeps results independent of the server locale. Any run of
        // non-letters and non-digits splits, so "e-mail" gives "e" and "mail". A leading separator
        // yields an empty token, which the length check drops.
        for (String raw : text.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{Nd}]+")) {
            String token = raw.trim();
            if (token.length() < MIN_TOKEN_LENGTH) continue;
            if (STOPWORDS.contains(token)) continue;
            // Pure numbers such as "1234" never become tags.
            if (token.chars().allMatch(Character::isDigit)) continue;
            out.add(token);
        }
        return out;
    }
}
