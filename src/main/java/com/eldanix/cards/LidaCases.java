package com.eldanix.cards;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.InputStream;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import org.springframework.core.io.ClassPathResource;

/**
 * Lida's case bank - loaded once from the classpath, served per language.
 */
public final class LidaCases {

    /**
     * One obligation as the user needs to see it.
     *
     * @param anchor what the due date is counted from
     * @param unit   {@code days} (calendar days), {@code business} ({@link LidaCases#plusBusinessDays}),
     *               or {@code months}
     */
    public record Case(String id, String role, String url, String title, String gives,
                       String anchor, String unit, int days, String task, List<String> countries) {}

    /**
     * The voice Lida lends this user.
     *
     * @param variant     the variant resolved from the user's country
     * @param name        how she speaks to the user
     * @param legalName   how she is named in a legal case
     */
    public record Persona(String variant, String name, String legalName) {

        /** The legal name for the {@code legal} role, the familiar one otherwise. */
        public String nameFor(String role) {
            return "legal".equals(role) ? legalName : name;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * Two threads may both read the file on first use. Both get the same content, and the last
     * write wins.
     */
    private static volatile JsonNode data;

    private static final Set<String> SOUTH_ASIA = Set.of("IN", "PK", "BD", "LK", "NP", "BT", "MV");
    private static final Set<String> EUROPE = Set.of(
            "RU", "BY", "UA", "MD", "KZ", "KG", "UZ", "TJ", "TM", "AM", "GE", "AZ",
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB",
            "CH", "NO", "IS", "LI", "RS", "BA", "ME", "MK", "AL", "XK", "AD", "MC", "SM");

    private LidaCases() {}

    /**
     * If the key is missing, reminders go out 3 days ahead.
     */
    public static int remindDaysBefore() { return data().path("remindDaysBefore").asInt(3); }

    public static List<Case> list(String lang, String country) {
        List<Case> out = new ArrayList<>();
        // Cases are keyed by the normalised language. A language missing from the file yields an
        // empty list.
        for (JsonNode node : data().path(CardTexts.lang(lang))) out.add(read(node));
        // Relevant to the user's country first - never a blocking filter.
        String r = country == null ? "" : country.toUpperCase(Locale.ROOT);
        // List.sort is stable, so file order holds within each group. A null country matches none
        // and keeps file order.
        out.sort(Comparator.comparingInt(c -> c.countries().contains(r) ? 0 : 1));
        return out;
    }

    public static Optional<Case> find(String lang, String id) {
        // Country is ignored here, and the first case with the id wins.
        return list(lang, null).stream().filter(c -> c.id().equals(id)).findFirst();
    }

    /** The due date for {@code anchor}. */
    public static LocalDate dueOn(Case c, LocalDate anchor) {
        // An unknown unit falls back to calendar days. plusMonths clamps to month end, so Jan 31
        // plus 1 month is the last day of February.
        int n = c.days();
        return switch (c.unit()) {
            case "months" -> anchor.plusMonths(n);
            case "business" -> plusBusinessDays(anchor, n);
            default -> anchor.plusDays(n);
        };
    }

    /**
     * Business days skip Saturdays and Sundays. Public holidays are not taken into account.
     */
    static LocalDate plusBusinessDays(LocalDate start, int n) {
        LocalDate d = start;
        int step = n < 0 ? -1 : 1;
        // The start day is never counted. Friday plus 1 is Monday, n = 0 returns start even on a
        // weekend, and a negative n counts backwards.
        for (int left = Math.abs(n); left > 0; ) {
            d = d.plusDays(step);
            if (d.getDayOfWeek() != DayOfWeek.SATURDAY
                    && d.getDayOfWeek() != DayOfWeek.SUNDAY) left--;
        }
        return d;
    }

    /**
     * The variant Lida speaks this user's country in: {@code philippines}, {@code south-asia},
     * {@code europe}, or {@code neutral} for everything else.
     */
    public static String variant(String country) {
        // A null or blank country is treated as neutral.
        String c = country == null ? "" : country.trim().toUpperCase(Locale.ROOT);
        if ("PH".equals(c)) return "philippines";
        if (SOUTH_ASIA.contains(c)) return "south-asia";
        if (EUROPE.contains(c)) return "europe";
        return "neutral";
    }

    public static Persona persona(String country, String lang) {
        String variant = variant(country);
        return switch (variant) {
            case "philippines" -> new Persona(variant, "Tita Liza", "Atty. Liza");
            case "south-asia" -> new Persona(variant, "Meera", "Adv. Meera");
            default -> {
                // The name follows the user's language, not the country.
                String name = "ru".equals(CardTexts.lang(lang)) ? "Лида" : "Lida";
                yield new Persona(variant, name, name);
            }
        };
    }

    private static Case read(JsonNode n) {
        List<String> countries = new ArrayList<>();
        n.path("countries").forEach(c -> countries.add(c.asText()));
        // Missing fields default to role legal, unit days and 0 days.
        return new Case(n.path("id").asText(), n.path("role").asText("legal"), n.path("url").asText(),
                n.path("title").asText(), n.path("gives").asText(), n.path("anchor").asText(),
                n.path("unit").asText("days"), n.path("days").asInt(), n.path("task").asText(),
                List.copyOf(countries));
    }

    private static JsonNode data() {
        JsonNode d = data;
        if (d == null) {
            try (InputStream in = new ClassPathResource("cards/lida/cases.json").getInputStream()) {
                data = d = JSON.readTree(in);
            } catch (Exception e) {
                // A load failure is not cached, so every call tries the file again.
                throw new IllegalStateException("Lida cases are missing", e);
            }
        }
        return d;
    }
}
