package com.eldanix.channels;

import com.eldanix.guesttemplates.TemplateSlides;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Adds slide-deck preview cards to a doc action. Card URLs point at
 * {@code /v1/public/templates/:slug/preview?page=N} and are stored relative, capped at
 * {@value #MAX_CARD_SLIDES}, with the card height taken from the deck's aspect ratio.
 */
public final class ChannelDocSlides {

    /** At most this many preview cards per deck. */
    static final int MAX_CARD_SLIDES = 12;

    /** Render width the card previews are asked for. */
    static final int WIDTH = 960;

    private ChannelDocSlides() {}

    /**
     * If {@code action} is a doc attachment carrying a slug whose deck can be found, returns a copy
     * with {@code kind="pptx"}, {@code slides_total} and {@code slides[]} added. Any lookup failure
     * or miss returns the action unchanged.
     */
    static Map<String, Object> enrich(Map<String, Object> action, TemplateSlides slides) {
        // Only doc actions are enriched. A null action or null lookup comes back as given, so
        // callers must still handle null.
        if (action == null || slides == null || !"doc".equals(action.get("type"))) {
            return action;
        }
        Object slug = action.get("slug");
        if (!(slug instanceof String)) {
            return action;
        }
        Optional<TemplateSlides.Deck> deck;
        try {
            deck = slides.deck((String) slug);
        } catch (RuntimeException ignored) {
            return action; // never fail the reaction over a deck lookup
        }
        if (deck.isEmpty()) {
            return action;
        }
        // Copies so the caller's map is never modified. LinkedHashMap keeps the original key order
        // and appends the new keys after it.
        Map<String, Object> out = new LinkedHashMap<>(action);
        out.put("kind", "pptx");
        out.put("slides_total", deck.get().total());
        out.put("slides", cards((String) slug, deck.get()));
        return out;
    }

    static List<Map<String, Object>> cards(String slug, TemplateSlides.Deck deck) {
        // slides_total keeps the full count while cards stop at 12, so a 30-slide deck gives 12
        // cards. A total of zero or less gives an empty list.
        int n = Math.min(MAX_CARD_SLIDES, deck.total());
        // height follows the deck's aspect ratio; 540 when the size is unknown
        int h = deck.width() > 0 && deck.height() > 0
                ? (int) Math.round((double) WIDTH * deck.height() / deck.width()) : 540;
        // A 1920×1080 deck gives h = 960 × 1080 / 1920 = 540, and a 1024×768 deck gives 720.
        List<Map<String, Object>> list = new ArrayList<>(n);
        for (int page = 1; page <= n; page++) {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("url", "/v1/public/templates/" + slug + "/preview?page=" + page + "&w=" + WIDTH);
            s.put("w", WIDTH);
            s.put("h", h);
            list.add(s);
        }
        return list;
    }
}
