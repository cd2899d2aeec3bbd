package com.eldanix.cards;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/** The count of personal cards that still wait for the mobile app. Derived, not stored: a user without
 * card state rows is judged on the catalogue defaults alone. */
@Service
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardPhoneDemand {

    private static final String MOBILE_APP = "mobile_app";

    private final CardCatalogRepository cards;
    private final UserCardStateRepository states;
    private final ObjectMapper json;
    private final Set<String> spheres;

    /** waiting - personal cards waiting for the mobile app; total - all personal cards in the
     * configured spheres. */
    public record Count(int waiting, int total) {}

    public CardPhoneDemand(CardCatalogRepository cards, UserCardStateRepository states, ObjectMapper json,
                           @Value("${layers.cards.personal-spheres:*}") String spheres) {
        this.cards = cards;
        this.states = states;
        this.json = json;
        this.spheres = parse(spheres);
    }

    @Transactional(readOnly = true)
    public Count count(UUID userId) {
        Map<String, UserCardState> state = new HashMap<>();
        // If a user has two rows for the same card, the later one in the result wins.
        states.findByUserId(userId).forEach(s -> state.put(s.getCardId(), s));

        int total = 0;
        int waiting = 0;
        for (CardCatalogItem card : cards.findAllByOrderByKnockOrderAsc()) {
            if (!"personal".equals(card.getKind())) continue;
            // "*" anywhere in the configured list turns the sphere filter off, so "a,*" counts
            // every sphere.
            if (!spheres.contains("*") && !spheres.contains(card.getSphere())) continue;
            total++;
            if (waitsForPhone(card, state.get(card.getId()))) waiting++;
        }
        return new Count(waiting, total);
    }

    /** Without a state row the card counts if it is on by default and requires the mobile app;
     * otherwise it must be pending with the mobile app as the reason. */
    private boolean waitsForPhone(CardCatalogItem card, UserCardState state) {
        if (state == null) {
            return card.isDefaultOn() && requires(card).contains(MOBILE_APP);
        }
        return "pending".equals(state.getState()) && MOBILE_APP.equals(state.getPendingReason());
    }

    /**
     * Any read failure, including missing or malformed JSON, gives an empty list, so that card
     * never counts as waiting on defaults alone.
     */
    private List<String> requires(CardCatalogItem card) {
        try {
            return json.readValue(card.getRequiresJson(), new TypeReference<List<String>>() {});
        } catch (Exception e) {
            return List.of();
        }
    }

    /**
     * Items are trimmed and blanks dropped: "a, b,,c" gives {a, b, c}. Null, empty or comma-only
     * input gives {"*"}, meaning all spheres.
     */
    private static Set<String> parse(String value) {
        Set<String> out = new HashSet<>();
        if (value != null) for (String item : value.split(",")) if (!item.isBlank()) out.add(item.trim());
        return out.isEmpty() ? Set.of("*") : Set.copyOf(out);
    }
}
