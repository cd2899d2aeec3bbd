package com.eldanix.guesttemplates;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;
import java.util.Locale;
import java.util.Optional;

import org.springframework.stereotype.Component;

/**
 * Slide-deck metadata for pptx guest templates. Parsing is {@link GuestTemplatePages}'; resolution
 * is the catalog's ({@code findForGuest}). Results are cached per template slug and SHA to avoid
 * re-parsing.
 */
@Component
public class TemplateSlides {

    public record Deck(int total, int width, int height) {}

    private final GuestTemplateCatalog catalog;
    private final Cache<String, Deck> decks = Caffeine.newBuilder().maximumSize(2000)
            .expireAfterWrite(Duration.ofMinutes(30)).build();

    public TemplateSlides(GuestTemplateCatalog catalog) {
        this.catalog = catalog;
    }

    /** The deck's metadata for a pptx guest template, or empty when absent or without slides. */
    public Optional<Deck> deck(String slug) {
        if (slug == null || slug.isBlank()) {
            return Optional.empty();
        }
        // Lower-casing first lets mixed-case links reach owner slugs, whose pattern allows only
        // lower-case hex.
        var t = catalog.findForGuest(slug.toLowerCase(Locale.ROOT))
                .filter(x -> "pptx".equals(x.ext()));
        if (t.isEmpty()) {
            return Optional.empty();
        }
        GuestTemplateCatalog.Template tpl = t.get();
        // Keying on the SHA too means changed content is parsed afresh instead of serving an old
        // deck.
        Deck d = decks.get(tpl.slug() + ":" + tpl.sha256(), k -> {
            var s = GuestTemplatePages.deck(tpl.bytes());
            return new Deck(s.slides(), s.width(), s.height());
        });
        // A deck with no slides stays cached but is reported as empty.
        return d == null || d.total() < 1 ? Optional.empty() : Optional.of(d);
    }

}
