package com.eldanix.cards;

import com.ibm.icu.util.TimeZone;
import com.eldanix.model.User;

import java.time.ZoneId;
import java.util.Locale;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Component;

/**
 * The time zone of a user.
 *
 * Resolution chain, in order: the user's own {@code time_zone} &rarr; the
 * configured node default &rarr; a country primary zone &rarr; {@code UTC}.
 * The chain never returns {@code null}.
 */
@Component
@ConditionalOnProperty(name = "layers.cards.enabled", havingValue = "true")
public class CardZones {

    static final ZoneId UTC = ZoneId.of("UTC");

    /** One primary zone per country code, checked before asking ICU. */
    private static final Map<String, String> PRIMARY = Map.ofEntries(
            Map.entry("RU", "Europe/Moscow"),
            Map.entry("US", "America/New_York"),
            Map.entry("CA", "America/Toronto"),
            Map.entry("MX", "America/Mexico_City"),
            Map.entry("BR", "America/Sao_Paulo"),
            Map.entry("AR", "America/Argentina/Buenos_Aires"),
            Map.entry("CL", "America/Santiago"),
            Map.entry("EC", "America/Guayaquil"),
            Map.entry("AU", "Australia/Sydney"),
            Map.entry("NZ", "Pacific/Auckland"),
            Map.entry("KZ", "Asia/Almaty"),
            Map.entry("UZ", "Asia/Tashkent"),
            Map.entry("UA", "Europe/Kyiv"),
            Map.entry("ID", "Asia/Jakarta"),
            Map.entry("CN", "Asia/Shanghai"),
            Map.entry("MN", "Asia/Ulaanbaatar"),
            Map.entry("ES", "Europe/Madrid"),
            Map.entry("PT", "Europe/Lisbon"),
            Map.entry("DE", "Europe/Berlin"),
            Map.entry("FR", "Europe/Paris"),
            Map.entry("GB", "Europe/London"),
            Map.entry("CD", "Africa/Kinshasa"),
            Map.entry("MY", "Asia/Kuala_Lumpur"),
            Map.entry("CY", "Asia/Nicosia"),
            Map.entry("GL", "America/Nuuk"),
            Map.entry("KI", "Pacific/Tarawa"),
            Map.entry("FM", "Pacific/Pohnpei"),
            Map.entry("PF", "Pacific/Tahiti"),
            Map.entry("PG", "Pacific/Port_Moresby"));

    private final ZoneId nodeDefault;

    /**
     * A blank property yields null, which skips the node-default step.
     */
    public CardZones(@Value("${layers.cards.default-zone:}") String nodeDefault) {
        this.nodeDefault = parse(nodeDefault);
    }

    /** The user's clock &mdash; self &rarr; node default &rarr; country primary &rarr; UTC. */
    public ZoneId of(User user) {
        return resolve(user, nodeDefault);
    }

    /** Core of {@link #of} with the node default passed in, usable without a Spring context. */
    static ZoneId resolve(User user, ZoneId nodeDefault) {
        // A time_zone that does not parse counts as absent rather than as an error.
        ZoneId own = user == null ? null : parse(user.getTimeZone());
        if (own != null) return own;
        // A configured node default outranks the user's country.
        if (nodeDefault != null) return nodeDefault;
        ZoneId country = user == null ? null : forCountry(user.getCountry());
        return country != null ? country : UTC;
    }

    /**
     * The same chain, without the node default: only the user's own
     * {@code time_zone} and {@code country} are considered.
     */
    public static ZoneId resolveWithoutNode(User user) {
        return resolve(user, null);
    }

    /**
     * The code is trimmed and upper-cased, and the table is checked first. Next comes the first
     * ICU canonical location for the region that java.time accepts. Returns null for a blank or
     * unknown code or when ICU fails.
     */
    static ZoneId forCountry(String iso) {
        if (iso == null || iso.isBlank()) return null;
        String code = iso.trim().toUpperCase(Locale.ROOT);
        String primary = PRIMARY.get(code);
        if (primary != null) return parse(primary);
        // Countries not in the table fall back to ICU's canonical locations for the region.
        try {
            for (String id : TimeZone.getAvailableIDs(
                    TimeZone.SystemTimeZoneType.CANONICAL_LOCATION, code, null)) {
                ZoneId zone = parse(id);
                if (zone != null) return zone;
            }
            return null;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Never throws: a blank or unknown id gives null, so callers fall through to the next step.
     * Fixed offsets such as "+03:00" are accepted, as ZoneId.of allows.
     */
    static ZoneId parse(String raw) {
        if (raw == null || raw.isBlank()) return null;
        try {
            return ZoneId.of(raw.trim());
        } catch (Exception ignored) {
            return null;
        }
    }
}
